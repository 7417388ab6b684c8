// Stand-in for the maker's OAuth SDK (com.netease.oauth.tencent, not served): keeps the QQ access token in
// SharedPreferences and reads it back.
package com.netease.oauth.tencent;

import android.content.Context;
import android.content.SharedPreferences;

public class QQAccessTokenKeeper {

    private static final String PREFS = "oauth_qq_token";

    public static void writeAccessToken(Context context, QQOauthAccessToken token) {
        if (context == null || token == null) {
            return;
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("access_token", token.accessToken).putString("open_id", token.openId).apply();
    }

    public static QQOauthAccessToken readAccessToken(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        QQOauthAccessToken token = new QQOauthAccessToken();
        token.accessToken = prefs.getString("access_token", "");
        token.openId = prefs.getString("open_id", "");
        return token;
    }
}
