/*
 * WeChat Pay channel driven by an entry activity's lifecycle. requestPreOrder posts a recharge
 * with channel code 1 and stores the returned WeChatPayInfo. pay stores the callback and asks the
 * caller to open ".wxapi.WXPayEntryActivity". That activity calls attach to create the WeChat API
 * and check the app id and installation, and resume to send the pay request once. onNewIntent2
 * then feeds the returned intent to onResp, which reports the outcome, and detach releases the
 * API. The state field carries progress between these calls, and every notification also finishes
 * the held activity.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;

import com.fasterxml.jackson.core.type.TypeReference;
import com.netease.yopay.api.exception.PayException;
import com.netease.yopay.domain.model.ResponseWXPreOrderInfo;
import com.netease.yopay.network.HttpClient;
import com.netease.yopay.network.callback.JsonResponseCallback;
import com.netease.yopay.network.callback.ResponseData;
import com.netease.yopay.network.request.RequestParams;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.lang.ref.WeakReference;

public class WeChatPayChannel extends BasePaymentChannel implements IWXAPIEventHandler {
    /**
     * Replaced on each attach, resume and onNewIntent2, so finishActivity closes whichever
     * activity called last; a weak reference lets that activity be collected.
     */
    private WeakReference<Activity> activityRef;
    private IWXAPI api = null;
    private WeChatPayInfo payInfo;

    /**
     * 0 before attach, 3 bad app id, 1 WeChat not installed, 4 ready to send, 6 request sent, 5 a
     * new intent arrived after sending.
     */
    private int state = 0;

    @Override
    public void requestPreOrder(int amount, final ResultCallback<PreOrderResponse>  callback) {
        final PrePayRequest request = new PrePayRequest();
        request.amount = amount;
        request.payChannel = 1;
        HttpClient.getInstance().send(new RequestParams.Builder()
                .url(buildUrl("/recharge", true))
                .body(request)
                .post().build(), new JsonResponseCallback<ResponseWXPreOrderInfo>(new TypeReference<ResponseWXPreOrderInfo>() {
        }) {
            @Override
            protected void onResponse(ResponseData<ResponseWXPreOrderInfo> response) {
                if (response.getStatusCode() == 200) {
                    // Kept for attach, which reads the app id, and sendPayRequest, which copies
                    // every field into the PayReq.
                    payInfo = (WeChatPayInfo) response.getData().getPayInfo();
                    if (payInfo != null) {
                        callback.onResult(response.getData());
                    } else {
                        callback.onError(PayException.createWithChannel(103,"预支付信息不存在", 1));
                    }
                } else {
                    callback.onError(PayException.createWithChannel(101, "网络错误"+response.getStatusCode(), 1));
                }
            }
        });
    }

    @Override
    public void pay(PayInfo payInfo, final Activity activity, final PaymentCallback callback) {
        if (payInfo.payChannel == 1) {
            this.payInfo = (WeChatPayInfo) payInfo;
        }

        super.pay(payInfo, activity, callback);

        if (callback != null) {
            // No result is reported here; the outcome comes later through onResp, resume or
            // attach.
            callback.onWaitingForResult(".wxapi.WXPayEntryActivity");
        }
    }

    /**
     * These overrides make every success, error or cancel also finish the held activity.
     */
    @Override
    protected void notifySuccess() {
        super.notifySuccess();
        finishActivity();
    }

    @Override
    protected void notifyError(Throwable error) {
        super.notifyError(error);
        finishActivity();
    }

    @Override
    protected void notifyCancel() {
        super.notifyCancel();
        finishActivity();
    }

    @Override
    public void onReq(BaseReq baseReq) {
        return;
    }

    @Override
    public void onResp(BaseResp baseResp) {
        PayLogger.log("WeChat pay:IWXAPIEventHandler onResp() call.");
        // 5 为支付命令的类型
        if (baseResp.getType() == 5) {
            // 0 is success and -2 is user cancel; any other code becomes an error carrying errStr
            // and errCode.
            switch (baseResp.errCode) {
                case 0:
                    PayLogger.log("pay success");
                    notifySuccess();
                    break;
                case -2:
                    PayLogger.log("WeChat pay error: onUserCancel");
                    notifyCancel();
                    break;
                default:
                    PayLogger.log("WeChat pay error: onResp:"+baseResp.errCode+" msg=" + baseResp.errStr);
                    notifyError(PayException.createWithChannelError(baseResp.errStr, 1, baseResp.errCode));
            }
            // The notify call above already finished the activity and cleared activityRef, so this
            // call usually does nothing.
            finishActivity();
        }
    }

    /**
     * Does nothing unless attach created the API and pay info is present; a null timestamp throws
     * NullPointerException at toString.
     */
    private void sendPayRequest() {
        PayReq req = null;
        if (api != null && payInfo != null) {
            // 微信平台
            req = new PayReq();
            req.appId = payInfo.appId;
            req.partnerId = payInfo.partnerId;
            req.prepayId = payInfo.prepayId;
            req.nonceStr = payInfo.nonceStr;
            req.timeStamp = payInfo.timestamp.toString();
            req.packageValue = payInfo.packageValue;
            req.sign = payInfo.sign;

            PayLogger.log("req.appId = " + req.appId);
            PayLogger.log("req.partnerId = " + req.partnerId);
            PayLogger.log("req.prepayId = " + req.prepayId);
            PayLogger.log("req.nonceStr = " + req.nonceStr);
            PayLogger.log("req.timeStamp = " + req.timeStamp);
            PayLogger.log("req.packageValue = " + req.packageValue);
            PayLogger.log("req.sign = " + req.sign);

            // A false return is reported as error 110; on true the outcome arrives later through
            // onResp.
            if (!api.sendReq(req)) {
                PayLogger.log("wxpay CODE_ERROR_WX_UNKNOW");
                notifyError(PayException.createWithChannel(110, "微信支付失败", 1));
            } else {
                PayLogger.log("wxpay success");
            }
        }
    }

    public void attach(Activity activity) {
        activityRef = new WeakReference<Activity>(activity);
        // A null or empty app id sets state 3 and reports error 102 without creating the API, so
        // sendPayRequest and onNewIntent2 stay inert.
        if (payInfo == null || payInfo.appId == null || payInfo.appId.length() <= 0) {
            state = 3;
            notifyError(PayException.createWithChannel(102, "APPID 异常", 1));
            return;
        }
        api = WXAPIFactory.createWXAPI(activity, payInfo.appId);
        // Passing the launch intent lets a response already carried in it reach onResp right away.
        api.handleIntent(activity.getIntent(), this);
        // Not installed: state 1 and error 111, so a later resume falls to its default branch and
        // cancels.
        if (!api.isWXAppInstalled()) {
            PayLogger.log("Wechat not install");
            state = 1;
            notifyError(PayException.createWithChannel(111, "微信未安装", 1));
            return;
        }

        state = 4;
    }

    public void resume(Activity activity) {
        PayLogger.log("wxpay mstate=" + state);
        activityRef = new WeakReference<Activity>(activity);
        // The request is sent only from state 4, which then moves to 6. If the user returns from
        // WeChat with no new intent, state is still 6, so the default branch reports cancel. A 5
        // means onNewIntent2 ran first, so resume waits for onResp.
        switch (state) {
            case 4:
                sendPayRequest();
                state = 6;
                break;
            case 5:
                break;
            default:
                notifyCancel();
                break;
        }
    }

    public void onNewIntent2(Activity activity, Intent intent) {
        PayLogger.log("WXPayEntryActivity:onNewIntent() call.");
        activityRef = new WeakReference<Activity>(activity);
        if (api != null) {
            // Android delivers onNewIntent before onResume, so moving 6 to 5 here stops the next
            // resume from cancelling.
            if (state == 6) {
                state = 5;
            }
            // Replaces the stored intent, so later getIntent calls return the new one.
            activity.setIntent(intent);
            api.handleIntent(intent, this);
        }
    }

    /**
     * Once the API is cleared, onNewIntent2 ignores intents until attach runs again.
     */
    public void detach() {
        if (api != null) {
            api.detach();
            api = null;
        }
    }

    public void cancel() {
        notifyCancel();
    }

    /**
     * Clearing the reference makes a second call a no-op, so the activity is finished at most once
     * per reference.
     */
    private void finishActivity() {
        if (activityRef != null && activityRef.get() != null) {
            activityRef.get().finish();
            activityRef = null;
        }
    }
}
