/*
 * Performs account authorization through the Alipay client: authorize launches AuthTask, whose
 * background step builds a signed request string from the config and passes it to the client, and
 * whose post-execute step turns the parsed response into an AuthResult sent through sendResult.
 * The request string is made of quoted key=value pairs joined by &, then signed with the
 * configured private key. get always returns null.
 */
package com.netease.oauth;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;

import com.netease.loginapi.expose.URSException;
import com.netease.oauth.alipay.AlipayAccessToken;
import com.netease.oauth.alipay.AlipayAuthResponse;
import com.netease.oauth.alipay.SignUtils;
import com.netease.oauth.expose.AlipayAuthConfig;
import com.netease.oauth.expose.AuthConfig;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import unnamed.AlipayAuthClient;

/**
 * 支付宝授权
 */
public class AlipayAuthorizer extends AbstractAuthorizer {
    /**
     * Supplies the app key, pid, target id and private key used to build and sign the request.
     */
    AlipayAuthConfig mConfig;

    public AlipayAuthorizer(AuthConfig config, Handler handler) {
        super(config, handler);
        mConfig = (AlipayAuthConfig) cast();
    }

    @Override
    public void authorize(Activity activity, String... args) {
        // The task uses only the first activity; the extra args are ignored.
        new AuthTask().execute(new Activity[]{activity});
    }

    @Override
    public Object get() {
        return null;
    }

    /**
     * 支付宝授权业务
     * 授权登录信息
     */
    public String formatAlipayAuthInfo() {
        String authInfo = getAuthInfo();
        String sign = SignUtils.sign(authInfo, mConfig.getAlipayPrivateClientKey());
        try {
            // Returns null when the signature is empty or UTF-8 encoding fails; otherwise the
            // URL-encoded signature is appended, giving authInfo&sign="..."&sign_type="RSA".
            if (TextUtils.isEmpty(sign)) {
                return null;
            }
            sign = URLEncoder.encode(sign, "UTF-8");
            final String result = authInfo + "&sign=\"" + sign + "\"&" + getSignType();
            return result;
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    private String getAuthInfo() {
        String authInfo = "apiname=\"com.alipay.account.auth\"&app_id=\"" + mConfig.getAppKey() + "\"";
        authInfo += "&app_name=\"mc\"";
        authInfo += "&auth_type=\"AUTHACCOUNT\"";
        authInfo += "&biz_type=\"openservice\"";
        authInfo += "&pid=\"" + mConfig.getPid() + "\"";
        authInfo += "&product_id=\"WAP_FAST_LOGIN\"";
        authInfo += "&scope=\"kuaijie\"";
        authInfo += "&target_id=\"" + mConfig.getTargetId() + "\"";
        // The timestamp uses the current time formatted with the device's default locale, so each
        // call produces a new date and therefore a new signature.
        authInfo += "&sign_date=\""
                + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(System.currentTimeMillis()))
                + "\"";
        return authInfo;
    }

    private String getSignType() {
        return "sign_type=\"RSA\"";
    }

    class AuthTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] activities) {
            return doAuth((Activity[]) activities);
        }

        @Override
        protected void onPostExecute(Object response) {
            handleAuthResponse((AlipayAuthResponse) response);
        }

        protected AlipayAuthResponse doAuth(Activity... activities) {
            Activity activity = activities[0];

            String authInfo = formatAlipayAuthInfo();
            AlipayAuthClient alipay = new AlipayAuthClient(activity);
            // Runs on the background thread; authInfo is null here if signing failed.
            String response = alipay.requestAuth(authInfo, true);
            return new AlipayAuthResponse(response);
        }

        protected void handleAuthResponse(AlipayAuthResponse response) {
            // A failed status or a missing result maps to error code 601 with the response
            // message; otherwise result code 200 means success and any other code is passed
            // through as the error code.
            if (!response.isStatusSuccess() || response.getAuthResult() == null) {
                sendResult(AuthResult.ofError(URSException.ofBisuness(601, response.getMessage())));
                return;
            }

            final AlipayAccessToken accessToken = response.getAuthResult();
            if (response.getAuthResult().getResultCode() == 200) { //处理授权数据
                sendResult(AuthResult.ofSuccess(accessToken.getAuthCode(), response.getAuthResult()));
                return;
            }
            sendResult(AuthResult.ofError(URSException.ofBisuness(accessToken.getResultCode(), response.getMessage())));
        }
    }
}
