/*
 * Reads the stored third-party token for whichever of WeChat, Weibo or QQ the current user signed
 * in with, then calls the matching auth method; onCreateView builds no view. When the base class
 * later calls performLogin, the stored account id is compared with the id from the freshly
 * obtained token. A match sets verified, opens the payment-password screen with the new token
 * values, and closes the activity. A mismatch shows a dialog and then closes the activity. The
 * verified flag links performLogin to onDestroy: if the fragment is destroyed while it is still
 * false, the pending payment is failed.
 */
package com.netease.bluebox.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.netease.loginapi.expose.URSAPI;
import com.netease.oauth.sina.AccessTokenKeeper;
import com.netease.oauth.tencent.QQAccessTokenKeeper;
import com.netease.oauth.tencent.QQOauthAccessToken;
import com.netease.oauth.tencent.WechatAccessToken;
import com.netease.oauth.tencent.WechatAccessTokenKeeper;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;

import unnamed.AccountManager;
import unnamed.PayManager;
import unnamed.ToastUtils;

/**
 * 第三方账号身份验证
 * 验证通过后, 跳转到设置支付密码
 */
public class VerifyThirdPartFragment extends BaseAccountFragment {

    @Override
    public String getPageName() {
        return "VerifyThirdPartFragment";
    }

    private WechatAccessToken wechatAccessToken;
    private Oauth2AccessToken weiboAccessToken;
    private QQOauthAccessToken qqAccessToken;
    /**
     * Set only in performLogin; onDestroy reads it, so it must be true before finishActivitySafely
     * runs.
     */
    private boolean verified = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The checks run in the order WeChat, Weibo, QQ; a user who matches none reads no token,
        // starts no auth and leaves all three token fields null.
        if (AccountManager.getCurrentUser().isWeixinAccount()) {
            wechatAccessToken = WechatAccessTokenKeeper.readAccessToken(getContext());
            authWechat();
        } else if (AccountManager.getCurrentUser().isWeiboAccount()) {
            weiboAccessToken = AccessTokenKeeper.readAccessToken(getContext());
            authWeibo();
        } else if (AccountManager.getCurrentUser().isQQAccount()) {
            qqAccessToken = QQAccessTokenKeeper.readAccessToken(getContext());
            authQq();
        }
        // The fragment has no layout of its own, so null is returned.
        return null;
    }

    @Override
    protected boolean isBindMode() {
        return false;
    }

    @Override
    protected boolean shouldPersistTokens() {
        return false;
    }

    @Override
    protected void onLoginSuccess() {

    }

    @Override
    protected void onLoginFailed() {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Every exit without a matching account ends in failPay: a back press, an API error, or a
        // failed comparison.
        if (!verified) {
            PayManager.getInstance().failPay();
        }
    }

    @Override
    protected void performLogin(String token, String accessToken, int accessTokenExpires) {
        if (AccountManager.getCurrentUser().isWeixinAccount()) {
            // The freshly authorized account passes only if its openId equals the one saved on the
            // device in onCreateView.
            if (getWechatToken().openId.equals(wechatAccessToken.openId)) {
                verified = true;
            }
        } else if (AccountManager.getCurrentUser().isWeiboAccount()) {
            if (getWeiboToken().getUid().equals(weiboAccessToken.getUid())) {
                verified = true;
            }
        } else if (AccountManager.getCurrentUser().isQQAccount()) {
            if (getQqToken().openId.equals(qqAccessToken.openId)) {
                verified = true;
            }
        }
        // verified is already true here, so the finish below does not make onDestroy fail the
        // payment.
        if (verified) {
            SetPayPswdActivity.start(getActivity(), accessTokenExpires, token, accessToken);
            finishActivitySafely();
        } else {
            ToastUtils.showDialog(getActivity(), "验证失败，无法验证用户身份",
                    new ToastUtils.DialogCallback() {
                        @Override
                        public void onDismiss() {
                            finishActivitySafely();
                        }
                    });
        }
    }

    @Override
    protected void handleApiError(URSAPI action) {
        // 延时一会儿再关闭页面
        getActivity().getWindow().getDecorView().postDelayed(new Runnable() {
            @Override
            public void run() {
                finishActivitySafely();
            }
        }, 800);
    }

}
