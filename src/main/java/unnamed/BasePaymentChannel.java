/*
 * Shared base for payment channels. It holds the callback given to pay, and its notify helpers
 * forward to that callback only when one is set. buildUrl adds an environment-dependent prefix to
 * API paths, and queryOrder fetches an order's status with an HTTP GET. requestPreOrder does
 * nothing here, so subclasses override it. Subclasses call super.pay before they notify.
 */
package unnamed;

import android.app.Activity;

import com.fasterxml.jackson.core.type.TypeReference;
import com.netease.yopay.api.exception.PayException;
import com.netease.yopay.network.EnvironmentUtil;
import com.netease.yopay.network.HttpClient;
import com.netease.yopay.network.callback.JsonResponseCallback;
import com.netease.yopay.network.callback.ResponseData;
import com.netease.yopay.network.request.RequestParams;

import java.util.HashMap;
import java.util.Map;

/**
 * 支付通道基类。
 */
public class BasePaymentChannel implements PaymentChannel {
    /**
     * Replaced on every pay, so results reach the callback of the most recent pay call.
     */
    protected PaymentCallback callback = null;

    /**
     * 构建请求路径
     *
     * @param suffix 不带前缀的路径
     * @return 构建的路径
     */
    protected String buildUrl(String suffix, boolean preferOrigin) {
        String path = suffix;
        // E.g. "/recharge" becomes "/pay/recharge" in production and "/pay/sdk/recharge"
        // otherwise; with preferOrigin false the suffix is returned unchanged.
        if (preferOrigin) {
            if (EnvironmentUtil.isProduction()) {
                path = "/pay" + path;
            } else {
                path = "/pay/sdk" + path;
            }
        }
        return path;
    }

    protected void notifySuccess() {
        if (callback != null) {
            // A success result always has code 0 and an empty message.
            PayResult2 result = new PayResult2();
            result.message = "";
            result.code = 0;
            callback.onResult(result);
        }
    }

    protected void notifyError(Throwable error) {
        if (callback != null) {
            callback.onError(error);
        }
    }

    protected void notifyCancel() {
        if (callback != null) {
            callback.onCancel();
        }
    }

    /**
     * No-op: a channel that doesn't override this never invokes the callback.
     */
    @Override
    public void requestPreOrder(int amount, ResultCallback<PreOrderResponse> callback) {
    }

    @Override
    public void pay(PayInfo payInfo, Activity activity, PaymentCallback callback) {
        this.callback = callback;
    }

    @Override
    public void queryOrder(String outTradeNo, final ResultCallback<PayResult> callback) {
        Map<String, String> params = new HashMap<String, String>();
        // Sent as the out_trade_no query parameter of the GET.
        params.put("out_trade_no", outTradeNo);
        HttpClient.getInstance().send(new RequestParams.Builder()
                        .url(buildUrl("/query_recharge", true))
                        .params(params)
                        .get().build(),
                new JsonResponseCallback<PayResult>(new TypeReference<PayResult>() {
                }) {
                    @Override
                    protected void onResponse(ResponseData<PayResult> response) {
                        // The decoded PayResult is passed on as is; any unsuccessful response
                        // becomes error 301.
                        if (response.isSuccess()) {
                            callback.onResult(response.getData());
                        } else {
                            callback.onError(PayException.create(301, "获取订单状态错误"));
                        }
                    }
                });
    }
}
