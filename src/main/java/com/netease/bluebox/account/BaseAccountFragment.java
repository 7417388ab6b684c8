/*
 * Base for account fragments that carries SMS, password and third-party (WeChat, Weibo, QQ)
 * sign-in through the URS SDK and then through the app's own login or bind endpoint. URS requests
 * and OAuth authorizations report back through onSuccess and onError, which hide the loading view
 * and pass an id, a token and a numeric login type to the subclass's performLogin. requestLogin
 * sends these to the server. On success, a third-party account uses the platform token that
 * onSuccess stored to cache the user's nickname, and the success paths end in dispatchLoginResult
 * and completeLogin, which persists tokens when allowed and calls onLoginSuccess. Subclasses
 * supply the abstract hooks for login, failure, bind mode, error handling and token persistence,
 * and a Handler-based one-second countdown is offered to them.
 */
package com.netease.bluebox.account;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.netease.bluebox.activity.BaseActivity;
import com.netease.bluebox.api.ApiService;
import com.netease.bluebox.fragment.BaseFragment;
import com.netease.loginapi.NEConfig;
import com.netease.loginapi.URSdk;
import com.netease.loginapi.expose.OauthToken;
import com.netease.loginapi.expose.URSAPI;
import com.netease.loginapi.expose.URSAPICallback;
import com.netease.loginapi.expose.vo.SmsUnlockCode;
import com.netease.loginapi.util.Trace;
import com.netease.oauth.URSOauth;
import com.netease.oauth.expose.AuthConfig;
import com.netease.oauth.sina.AccessTokenKeeper;
import com.netease.oauth.tencent.QQAccessTokenKeeper;
import com.netease.oauth.tencent.QQOauthAccessToken;
import com.netease.oauth.tencent.WechatAccessToken;
import com.netease.oauth.tencent.WechatAccessTokenKeeper;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.tencent.connect.UserInfo;
import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import unnamed.AccountManager;
import unnamed.EventTracker;
import unnamed.PrefCache;
import unnamed.CommonUtils;
import unnamed.Logger;
import unnamed.ToastUtils;
import unnamed.AccountLoginManager;
import unnamed.UrsErrors;
import unnamed.SilentErrorReporter;
import unnamed.ActivityErrorReporter;
import unnamed.LoginRequest;
import unnamed.TokenResponse;

public abstract class BaseAccountFragment extends BaseFragment implements URSAPICallback {
    /**
     * Created lazily by startCountdown and shared by every countdown this fragment starts;
     * onDestroy clears its queued messages.
     */
    private CountdownHandler countdownHandler;
    /**
     * Set by startMobileInit when no URS id exists yet, so that the SDK_INIT success can open the
     * security page once the id is known; cleared on that success and on an SDK_INIT error.
     */
    private boolean pendingAppealRedirect = false;
    /**
     * Each platform token is stored by the matching AUTH_* success in onSuccess, later read to
     * fetch the nickname after server login, and written to its keeper by completeLogin; each
     * stays null until its platform authorizes.
     */
    private WechatAccessToken wechatToken;
    private Oauth2AccessToken weiboToken;
    private QQOauthAccessToken qqToken;

    protected void startCountdown(int totalSeconds, CountdownCallback callback) {
        // Non-positive durations and null callbacks are ignored before any handler is created, so
        // nothing starts.
        if (totalSeconds <= 0 || callback == null) return;
        if (countdownHandler == null) {
            countdownHandler = new CountdownHandler();
        }
        countdownHandler.startTimer(totalSeconds, callback);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dropping every queued message stops a running countdown, so no onTick or onFinish
        // reaches a destroyed fragment.
        if (countdownHandler != null) {
            countdownHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Does nothing when the fragment is detached or the activity is already finishing, so finish
     * is not called twice.
     */
    void finishActivitySafely() {
        if (getActivity() == null || getActivity().isFinishing()) return;
        getActivity().finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After the normal fragment handling, every result is also passed to the URSOauth instance
        // that authWechat, authWeibo and authQq use.
        URSOauth.obtain().onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Both loading helpers require the host to be a BaseActivity, since the cast throws otherwise,
     * and do nothing when the fragment is detached.
     */
    private void hideLoading() {
        if (getActivity() != null) {
            ((BaseActivity) getActivity()).closeLoadingView();
        }
    }

    private void showLoading() {
        if (getActivity() != null) {
            ((BaseActivity) getActivity()).showLoadingView(null, true);
        }
    }

    /**
     * Shows the loading view while a request runs and closes it when the request ends.
     */
    private <T> Observable.Transformer<T, T> showLoadingTransformer() {
        // doOnSubscribe shows the view when the chain is subscribed and doOnTerminate hides it
        // after onCompleted or onError; a plain unsubscription does not run the hide.
        return new Observable.Transformer<T, T>() {
            @Override
            public Observable<T> call(Observable<T> observable) {
                return observable.doOnSubscribe(new Action0() {
                    @Override
                    public void call() {
                        showLoading();
                    }
                }).doOnTerminate(new Action0() {
                    @Override
                    public void call() {
                        hideLoading();
                    }
                });
            }
        };
    }

    @Override
    public void onSuccess(URSAPI api, Object response, Object obj) {
        Logger.info("onSuccess, api: " + api + ", response: " + response + ", tag: " + obj);
        Logger.info("id: " + NEConfig.getId() + ", name: " + NEConfig.getUserName()
                + ", mob: " + NEConfig.getMobile() + ", initWay: " + NEConfig.getInitWay());
        hideLoading();
        switch (api) {
            case SDK_INIT:
                // Only set when startMobileInit had no id; the id obtained by the init now
                // completes the URL, and the flag is reset so a later init does not redirect
                // again.
                if (pendingAppealRedirect) {
                    String pageUrl = "http://security.example/yd/appin?module=offline&id=" + NEConfig.getId();
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(pageUrl));
                    startActivity(intent);
                    pendingAppealRedirect = false;
                }
                break;

            case AQUIRE_SMS_CODE:
                ToastUtils.showToast(getActivity(), "验证码已发送");
                break;

            // Both SMS verification and password login use the id and token the SDK now holds in
            // NEConfig; they differ only in the login type passed, 7 or 1.
            case VERTIFY_SMS_CODE:
                performLogin(NEConfig.getId(), NEConfig.getToken(), 7);
                break;

            case LOGIN:
                performLogin(NEConfig.getId(), NEConfig.getToken(), 1);
                break;

            // For each OAuth channel the response is an OauthToken: the platform token object is
            // kept in its field for the later nickname fetch and persistence, while its token
            // string goes to performLogin with login type 16, 13 or 11.
            case AUTH_WX:
                OauthToken wechatOauthToken = (OauthToken) response;
                wechatToken = (WechatAccessToken) wechatOauthToken.getOauthTokenObject();
                performLogin(NEConfig.getId(), wechatOauthToken.getToken(), 16);
                break;

            case AUTH_SINA_WEIBO:
                OauthToken weiboOauthToken = (OauthToken) response;
                weiboToken = (Oauth2AccessToken) weiboOauthToken.getOauthTokenObject();
                performLogin(NEConfig.getId(), weiboOauthToken.getToken(), 13);
                break;

            case AUTH_QQ:
                OauthToken qqOauthToken = (OauthToken) response;
                qqToken = (QQOauthAccessToken) qqOauthToken.getOauthTokenObject();
                performLogin(NEConfig.getId(), qqOauthToken.getToken(), 11);
                break;
        }
    }

    @Override
    public void onError(URSAPI api, int type, int code, Object response, Object obj) {
        Trace.p(getClass(), "[ERROR]:%s:[%s]%s", api, code, response);
        Logger.error("onError, api: " + api + ", errorType: " + type + ", code: " + code + ", message: " + response + ", tag: " + obj);
        hideLoading();
        // The subclass hook runs on every error before the built-in handling below, whatever the
        // api or type.
        handleApiError(api);
        switch (api) {
            case SDK_INIT:
                // Clearing the flag keeps a failed init from leaving a redirect armed for some
                // later init success.
                pendingAppealRedirect = false;
                break;
            case AQUIRE_SMS_CODE:
                // Code 411 with an SmsUnlockCode response is the only error that opens the
                // send-SMS dialog, using the number and unlock text the SDK supplies.
                if (code == 411 && response instanceof SmsUnlockCode) {
                    SmsUnlockCode unlockCode = (SmsUnlockCode) response;
                    showSendSmsDialog(unlockCode.getNumber(), unlockCode.getUnlockCode());
                }
                break;
        }
        // URS error type codes: the first two carry a detail message in the response
        switch (type) {
            case 536870912:
            case 1073741824:
                ToastUtils.showErrorToast(getActivity(), UrsErrors.getUrsErrorDetail(api, code, response));
                break;
            // This type shows only the message looked up by api and code, without the response;
            // any type not listed shows no toast at all.
            case 1610612736:
                ToastUtils.showErrorToast(getActivity(), UrsErrors.getUrsErrorMessage(api, code));
                break;
        }
    }

    /**
     * 获取微信token
     */
    protected WechatAccessToken getWechatToken() {
        return wechatToken;
    }

    /**
     * Like the other two getters, returns null until the matching authorization has succeeded in
     * this fragment instance.
     */
    protected Oauth2AccessToken getWeiboToken() {
        return weiboToken;
    }

    protected QQOauthAccessToken getQqToken() {
        return qqToken;
    }

    /**
     * Sends the id, token and login type to the app server, to the bind endpoint in bind mode and
     * to the login endpoint otherwise; the request runs on the io scheduler and its result is
     * handled on the main thread.
     */
    protected void requestLogin(String id, String token, int loginType) {
        showLoading();
        Observable<TokenResponse> observable;
        if (isBindMode()) {
            LoginRequest loginRequest = LoginRequest.create(id, token, loginType);
            observable = ApiService.getInstance().api.bindAccountNew(loginRequest);
        } else {
            LoginRequest loginRequest = LoginRequest.create(id, token, loginType);
            observable = ApiService.getInstance().api.login(loginRequest);
        }
        observable.subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(showLoadingTransformer())
                .subscribe(new Action1<TokenResponse>() {
                    @Override
                    public void call(TokenResponse tokenResponse) {
                        handleResponse(tokenResponse);
                    }

                    public void handleResponse(TokenResponse response) {
                        // A retCode of 200 switches the active account and tracks it before any
                        // follow-up; third-party accounts then look up their nickname with the
                        // token kept by onSuccess, and that lookup dispatches the result.
                        if (response.retCode == 200) {
                            AccountManager.switchAccount(response.user, response.token);
                            EventTracker.getInstance().setBoundAccount(response.user.id, false);
                            if (response.user.isThirdPartAccount()) {
                                if (response.user.isWeixinAccount()) {
                                    WechatAccessToken wechatAccessToken = getWechatToken();
                                    if (wechatAccessToken != null) {
                                        fetchWechatUserInfo(wechatAccessToken.accessToken, wechatAccessToken.openId, response.user.getTrueAccount());
                                    }
                                } else if (response.user.isWeiboAccount()) {
                                    Oauth2AccessToken weiboAccessToken = getWeiboToken();
                                    if (weiboAccessToken != null) {
                                        // Long.parseLong throws NumberFormatException if the
                                        // stored Weibo uid is not a decimal number.
                                        fetchWeiboUserInfo(weiboAccessToken.getToken(), Long.parseLong(weiboAccessToken.getUid()), response.user.getTrueAccount());
                                    }
                                } else if (response.user.isQQAccount()) {
                                    QQOauthAccessToken qqAccessToken = getQqToken();
                                    if (qqAccessToken != null) {
                                        fetchQqUserInfo(qqAccessToken.accessToken, qqAccessToken.openId, response.user.getTrueAccount());
                                    }
                                } else {
                                    dispatchLoginResult("未知的登录类型");
                                }
                            } else {
                                // Direct accounts finish here: in bind mode a non-empty server
                                // message replaces the default text, otherwise the default text is
                                // used.
                                String message;
                                if (isBindMode()) {
                                    message = !TextUtils.isEmpty(response.message) ? response.message : "登录成功";
                                } else {
                                    message = "登录成功";
                                }
                                // Only a non-empty account name is added to the login history.
                                if (response.user != null && !CommonUtils.isEmpty(response.user.getAccount())) {
                                    UrsErrors.addLoginHistory(response.user.getAccount());
                                }
                                dispatchLoginResult(message);
                            }
                        } else {
                            // Any other retCode shows the error text mapped from that code; 427
                            // also resets NEConfig's init state.
                            ToastUtils.showErrorToast(getActivity(), UrsErrors.getErrorMessage(response.retCode));
                            if (response.retCode == 427) {
                                NEConfig.resetInitState();
                            }
                            hideLoading();
                            onLoginFailed();
                        }
                    }
                }, new ActivityErrorReporter(getActivity(), true) {
                    // A failed request, reported with a code by ActivityErrorReporter, closes the
                    // loading view and calls onLoginFailed just as a bad retCode does.
                    @Override
                    public void onCode(int code) {
                        hideLoading();
                        onLoginFailed();
                    }
                });
    }

    /**
     * Runs completeLogin at once on the main thread and otherwise posts it with runOnUiThread, so
     * callers such as the QQ SDK listener can call it from any thread.
     */
    private void dispatchLoginResult(final String message) {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            completeLogin(message);
        } else {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    completeLogin(message);
                }
            });
        }
    }

    private void completeLogin(String message) {
        // When the subclass allows it, every platform token still held is written to its keeper,
        // not only the one used for this login.
        if (shouldPersistTokens()) {
            if (wechatToken != null) {
                WechatAccessTokenKeeper.writeAccessToken(getContext(), wechatToken);
            }
            if (weiboToken != null) {
                AccessTokenKeeper.writeAccessToken(getActivity(), weiboToken);
            }
            if (qqToken != null) {
                QQAccessTokenKeeper.writeAccessToken(getContext(), qqToken);
            }
        }
        hideLoading();
        // Clears the SMS timing state and reports a logged-in status before the subclass hook
        // runs.
        UrsErrors.clearSmsTime();
        AccountLoginManager.getInstance().notifyLoginStatus(true, 0);
        // An empty message calls onLoginSuccess at once; otherwise the message is shown first and
        // onLoginSuccess waits for the toast's dismiss callback.
        if (TextUtils.isEmpty(message)) {
            onLoginSuccess();
        } else {
            ToastUtils.showToast(getActivity(), message, new ToastUtils.DialogCallback() {
                @Override
                public void onDismiss() {
                    onLoginSuccess();
                }
            });
        }
    }

    /**
     * Caches the WeChat nickname under the account key: success sets the key and an error removes
     * it, and both end with the success message, so a failed lookup does not fail the login.
     */
    private void fetchWechatUserInfo(String accessToken, String openId, final String account) {
        ApiService.getInstance().getWeixinApi()
                .getUserInfo(accessToken, openId)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(showLoadingTransformer())
                .subscribe(new Action1<com.netease.bluebox.api.CommonResponse>() {
                    @Override
                    public void call(com.netease.bluebox.api.CommonResponse response) {
                        handleUserInfo(response);
                    }

                    public void handleUserInfo(com.netease.bluebox.api.CommonResponse response) {
                        String key = (String) response.getAdditionalProperties("nickname");
                        PrefCache.putAppString(account, key);
                        dispatchLoginResult("登录成功");
                    }
                }, new SilentErrorReporter() {
                    @Override
                    public void onCode(int code) {
                        PrefCache.removeApp(account);
                        dispatchLoginResult("登录成功");
                    }
                });
    }

    private void fetchQqUserInfo(final String accessToken, final String openId, final String account) {
        QQToken qqToken = new QQToken("YOUR_QQ_APP_ID");
        // The expiry argument is a count of seconds passed as a string: 90 * 24 * 60 * 60 =
        // 7776000, which is 90 days.
        qqToken.setAccessToken(accessToken, String.valueOf(90 * 24 * 60 * 60));
        qqToken.setOpenId(openId);
        UserInfo userInfo = new UserInfo(getActivity(), qqToken);
        userInfo.getUserInfo(new IUiListener() {
            @Override
            public void onComplete(Object o) {
                // key stays null when the result is not a JSONObject or has no nickname string;
                // then, as on error or cancel, the cached entry is removed and the login still
                // completes.
                String key = null;
                if(o instanceof JSONObject) {
                    try {
                        key = ((JSONObject) o).getString("nickname");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if(key != null) {
                    PrefCache.putAppString(account, key);
                    dispatchLoginResult("登录成功");
                } else {
                    PrefCache.removeApp(account);
                    dispatchLoginResult("登录成功");
                }
            }

            @Override
            public void onError(UiError uiError) {
                PrefCache.removeApp(account);
                dispatchLoginResult("登录成功");
            }

            @Override
            public void onCancel() {
                PrefCache.removeApp(account);
                dispatchLoginResult("登录成功");
            }
        });
    }

    /**
     * Same flow as the WeChat lookup, except that the Weibo API is keyed by a numeric uid and the
     * cached value is screen_name.
     */
    private void fetchWeiboUserInfo(final String accessToken, final long uid, final String account) {
        ApiService.getInstance().getWeiboApi()
                .getUserInfo(accessToken, uid)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(showLoadingTransformer())
                .subscribe(new Action1<com.netease.bluebox.api.CommonResponse>() {
                    @Override
                    public void call(com.netease.bluebox.api.CommonResponse response) {
                        handleUserInfo(response);
                    }

                    public void handleUserInfo(com.netease.bluebox.api.CommonResponse response) {
                        String screenName = (String) response.getAdditionalProperties("screen_name");
                        PrefCache.putAppString(account, screenName);
                        dispatchLoginResult("登录成功");
                    }
                }, new SilentErrorReporter() {
                    @Override
                    public void onCode(int code) {
                        PrefCache.removeApp(account);
                        dispatchLoginResult("登录成功");
                    }
                });
    }

    /**
     * Offers to send the SDK-supplied unlock text to the given number; the positive button opens
     * an SMS composer for sms:number with the text in sms_body, and the negative one only
     * dismisses.
     */
    private void showSendSmsDialog(final String number, final String content) {
        Logger.info("needSendSMS, number: " + number + ", content: " + content);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("获取验证码超过次数限制，需要发送“" + content + "”到“" + number + "”才能收到验证码，是否前去发送？");
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton("前去发送", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + number));
                intent.putExtra("sms_body", content);
                startActivity(intent);
            }
        });
        builder.show();
    }

    /**
     * Opens the find-password URL from AccountLoginManager with an ACTION_VIEW intent.
     */
    protected void openSecurityPage() {
        String url = AccountLoginManager.getInstance().getFindPasswordUrl();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

    /**
     * Opens the security page for the current URS id; without an id it first requests mobile app
     * init and leaves the redirect to the SDK_INIT case of onSuccess.
     */
    protected void startMobileInit() {
        if (CommonUtils.isEmpty(NEConfig.getId())) {
            pendingAppealRedirect = true;
            showLoading();
            URSdk.attach(this).requestInitMobApp();
        } else {
            // Same URL as the SDK_INIT redirect, built here because the id already exists.
            String url = "http://security.example/yd/appin?module=offline&id=" + NEConfig.getId();
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            startActivity(intent);
        }
    }

    /**
     * Each of the three URS calls below shows loading and registers this fragment as callback;
     * onSuccess or onError then hides the view and handles the result.
     */
    protected void requestSmsCode(String mPhoneNumber) {
        showLoading();
        URSdk.attach(this).aquireSmsCode(mPhoneNumber);
    }

    protected void verifySmsCode(String mPhoneNumber, String mSmsCode) {
        showLoading();
        URSdk.attach(this).vertifySmsCode(mPhoneNumber, mSmsCode, null);
    }

    protected void requestUrsLogin(String account, String mPassword) {
        showLoading();
        URSdk.attach(this).requestURSLogin(account, mPassword);
    }

    /**
     * Each of the three auth methods starts OAuth for its channel with this fragment as callback;
     * a success arrives in onSuccess, whose AUTH_* cases store the token.
     */
    public void authWechat() {
        showLoading();
        URSOauth.obtain().authorize(getActivity(), AuthConfig.AuthChannel.WEIXIN, this);
    }

    public void authWeibo() {
        showLoading();
        URSOauth.obtain().authorize(getActivity(), AuthConfig.AuthChannel.SINAWEIBO, this);
    }

    public void authQq() {
        showLoading();
        URSOauth.obtain().authorize(getActivity(), AuthConfig.AuthChannel.QQ, this);
    }

    /**
     * Called from onSuccess with the URS id, a token and the login type of the step that
     * succeeded.
     */
    protected abstract void performLogin(String id, String token, int loginType);

    /**
     * Called by completeLogin after tokens are saved and login status is reported, either at once
     * or after the toast is dismissed.
     */
    protected abstract void onLoginSuccess();

    /**
     * Called by requestLogin when the server returns a non-200 retCode or the request fails.
     */
    protected abstract void onLoginFailed();

    /**
     * Makes requestLogin use the bind endpoint instead of login, and lets a server message serve
     * as the success text.
     */
    protected abstract boolean isBindMode();

    /**
     * Called first in onError for every URS failure.
     */
    protected abstract void handleApiError(URSAPI api);

    /**
     * Checked by completeLogin before writing platform tokens to their keepers.
     */
    protected abstract boolean shouldPersistTokens();

    /**
     * Callbacks run on the thread whose Looper the handler was created on, which is the thread
     * that first called startCountdown.
     */
    interface CountdownCallback {

        void onStart();

        /**
         * Receives the seconds left, counting down from the total to 1.
         */
        void onTick(int remainSeconds);

        void onFinish();
    }

    /**
     * Drives a countdown with one message per second; remainingSeconds and callback are replaced
     * on each startTimer.
     */
    static class CountdownHandler extends Handler {

        private int remainingSeconds;
        private CountdownCallback callback;

        private CountdownHandler() {
        }

        private void startTimer(int totalSeconds, CountdownCallback cb) {
            if (totalSeconds <= 0 || cb == null) {
                return;
            }
            this.remainingSeconds = totalSeconds;
            this.callback = cb;
            cb.onStart();
            // The first message is sent at once, so the first onTick, with the full count, follows
            // right after onStart.
            sendMessage(obtainMessage(0));
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (callback != null) {
                // Example with 3: ticks report 3, 2 and 1 one second apart, the fourth message
                // sees 0 and calls onFinish, and no further message is queued, so the chain stops.
                if (remainingSeconds > 0) {
                    callback.onTick(remainingSeconds);
                    sendMessageDelayed(obtainMessage(0), 1000);
                } else {
                    callback.onFinish();
                }
                // Decrementing after the check means onTick sees the value before this step; after
                // onFinish the count drops to -1.
                remainingSeconds--;
            }
        }
    }

}
