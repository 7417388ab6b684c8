// Stand-in for the maker's sign-in SDK (com.netease.loginapi, not served): the SDK's stored state: the
// id it got at init, and the account, mobile and token of the last sign-in (kept in SharedPreferences
// once URSdk.createAPI has given a context).
package com.netease.loginapi;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class NEConfig {

    private static final String PREFS = "urs_config";

    private static SharedPreferences prefs;
    private static String id, token, userName, mobile, initWay;

    static synchronized void init(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        id = prefs.getString("id", null);
        token = prefs.getString("token", null);
        userName = prefs.getString("user_name", null);
        mobile = prefs.getString("mobile", null);
        initWay = prefs.getString("init_way", null);
    }

    /** Gives the SDK an id if it has none yet; way says which request did it. */
    static synchronized void initId(String way) {
        if (id == null || id.isEmpty()) {
            id = UUID.randomUUID().toString().replace("-", "");
            initWay = way;
            save();
        }
    }

    static synchronized void signIn(String account, String accountMobile, String accountToken) {
        userName = account;
        mobile = accountMobile;
        token = accountToken;
        save();
    }

    private static void save() {
        if (prefs != null) {
            prefs.edit().putString("id", id).putString("token", token).putString("user_name", userName)
                    .putString("mobile", mobile).putString("init_way", initWay).apply();
        }
    }

    public static synchronized String getId() {
        return id;
    }

    public static synchronized String getToken() {
        return token;
    }

    public static synchronized String getUserName() {
        return userName;
    }

    public static synchronized String getMobile() {
        return mobile;
    }

    public static synchronized String getInitWay() {
        return initWay;
    }

    /** Forgets the id, so the next request initialises the SDK again. */
    public static synchronized void resetInitState() {
        id = null;
        initWay = null;
        save();
    }
}
