// Stand-in for the NetEase IM SDK (nimlib) sign-in service. The IM server can't be had: a login
// with a non-empty account and token succeeds in process and makes that account the current one.
package com.netease.nimlib.sdk.auth;

import android.text.TextUtils;

import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.uinfo.UserService;

public class AuthService {
    /** Code given when the account or token is missing. */
    public static final int CODE_BAD_PARAMETER = 414;

    private static volatile String currentAccount;

    public static String getCurrentAccount() {
        return currentAccount;
    }

    public InvocationFuture<LoginInfo> login(LoginInfo info) {
        if (info == null || TextUtils.isEmpty(info.getAccount()) || TextUtils.isEmpty(info.getToken())) {
            return InvocationFuture.failure(CODE_BAD_PARAMETER);
        }
        currentAccount = info.getAccount();
        UserService.addKnownAccount(info.getAccount());
        return InvocationFuture.success(info);
    }

    public void logout() {
        currentAccount = null;
    }
}
