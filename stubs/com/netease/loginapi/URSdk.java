// Stand-in for the maker's sign-in SDK (com.netease.loginapi.URSdk, not served; its server can't be
// had). createAPI keeps the product id; attach(callback) gives the request object. The SMS-code and
// password sign-ins complete here without a server: an empty account, code or password is refused
// (onError, data-format code 1003), otherwise the account is signed in with the token "urs:<account>"
// (the backend stand-in can tell the account from it). Results come back on the main thread.
package com.netease.loginapi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.netease.loginapi.expose.URSAPI;
import com.netease.loginapi.expose.URSAPICallback;

public class URSdk {

    /** Error type of errors found by the SDK itself (as opposed to the server). */
    public static final int ERROR_TYPE_SDK = 536870912;
    /** Error code: a request's data has the wrong format (here: is empty). */
    public static final int CODE_DATA_FORMAT = 1003;

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static String productId;

    private final URSAPICallback callback;

    private URSdk(URSAPICallback callback) {
        this.callback = callback;
    }

    public static void createAPI(Context context, String product, String serverPublicKey, String clientPrivateKey) {
        productId = product;
        NEConfig.init(context);
    }

    public static URSdk attach(URSAPICallback callback) {
        return new URSdk(callback);
    }

    static String tokenFor(String account) {
        return "urs:" + account;
    }

    public void requestInitMobApp() {
        NEConfig.initId("mob_app");
        success(URSAPI.SDK_INIT, null, null);
    }

    public void aquireSmsCode(String mobile) {
        if (TextUtils.isEmpty(mobile)) {
            error(URSAPI.AQUIRE_SMS_CODE, "empty mobile", null);
            return;
        }
        NEConfig.initId("sms");
        success(URSAPI.AQUIRE_SMS_CODE, null, null);
    }

    public void vertifySmsCode(String mobile, String code, Object tag) {
        if (TextUtils.isEmpty(mobile) || TextUtils.isEmpty(code)) {
            error(URSAPI.VERTIFY_SMS_CODE, "empty mobile or code", tag);
            return;
        }
        NEConfig.initId("sms");
        NEConfig.signIn(mobile, mobile, tokenFor(mobile));
        success(URSAPI.VERTIFY_SMS_CODE, null, tag);
    }

    public void requestURSLogin(String account, String password) {
        if (TextUtils.isEmpty(account) || TextUtils.isEmpty(password)) {
            error(URSAPI.LOGIN, "empty account or password", null);
            return;
        }
        NEConfig.initId("login");
        NEConfig.signIn(account, null, tokenFor(account));
        success(URSAPI.LOGIN, null, null);
    }

    private void success(final URSAPI api, final Object response, final Object tag) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(api, response, tag);
            }
        });
    }

    private void error(final URSAPI api, final Object response, final Object tag) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                callback.onError(api, ERROR_TYPE_SDK, CODE_DATA_FORMAT, response, tag);
            }
        });
    }
}
