// Stand-in for the maker's OAuth SDK (com.netease.oauth.URSOauth, not served): third-party sign-in
// through WeChat, Weibo or QQ. Those apps are not installed here, so authorize answers every channel
// with an error callback on the main thread (URS error type, code 400 "app not installed" for WeChat,
// 500 "can't run the sign-in request" for the others, or 300 when the channel was never set up).
package com.netease.oauth;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.netease.loginapi.expose.URSAPI;
import com.netease.loginapi.expose.URSAPICallback;
import com.netease.oauth.expose.AuthConfig;

import java.util.EnumMap;
import java.util.Map;

public class URSOauth {

    /** Error type of errors answered by the sign-in service. */
    public static final int ERROR_TYPE_URS = 1610612736;

    private static final URSOauth INSTANCE = new URSOauth();
    private static final Map<AuthConfig.AuthChannel, AuthConfig> configs = new EnumMap<>(AuthConfig.AuthChannel.class);

    private final Handler main = new Handler(Looper.getMainLooper());

    public static synchronized void setup(AuthConfig... authConfigs) {
        for (AuthConfig config : authConfigs) {
            configs.put(config.getChannel(), config);
        }
    }

    static synchronized AuthConfig getConfig(AuthConfig.AuthChannel channel) {
        return configs.get(channel);
    }

    public static URSOauth obtain() {
        return INSTANCE;
    }

    public void authorize(Activity activity, AuthConfig.AuthChannel channel, final URSAPICallback callback) {
        final URSAPI api;
        int notInstalled;
        switch (channel) {
            case WEIXIN:
                api = URSAPI.AUTH_WX;
                notInstalled = 400;
                break;
            case SINAWEIBO:
                api = URSAPI.AUTH_SINA_WEIBO;
                notInstalled = 500;
                break;
            default:
                api = URSAPI.AUTH_QQ;
                notInstalled = 500;
                break;
        }
        final int code = getConfig(channel) == null ? 300 : notInstalled;
        main.post(new Runnable() {
            @Override
            public void run() {
                callback.onError(api, ERROR_TYPE_URS, code, null, null);
            }
        });
    }

    /** No third-party screen is ever started by authorize, so no result is waited for here. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
