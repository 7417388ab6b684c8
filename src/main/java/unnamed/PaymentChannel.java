package unnamed;

import android.app.Activity;

/**
 * 支付通道接口。
 */
public interface PaymentChannel {
    /**
     * 请求预订单。
     *
     * @param amount   请求金额
     * @param callback 回调
     */
    void requestPreOrder(int amount, ResultCallback<PreOrderResponse> callback);

    /**
     * 执行支付。
     * @param payInfo 待支付信息
     * @param activity 持有的Activity
     * @param callback 支付回调
     */
    void pay(PayInfo payInfo, Activity activity, PaymentCallback callback);

    /**
     * 查询订单。
     * @param outTradeNo 待查询的订单号
     * @param callback 回调
     */
    void queryOrder(String outTradeNo, ResultCallback<PayResult> callback);

    /**
     * Adds outcomes beyond result and error. onCancel fires when the user cancels.
     * onWaitingForResult carries the activity path that will receive the result.
     */
    public interface PaymentCallback extends ResultCallback<PayResult2> {
        void onCancel();
        void onWaitingForResult(String intentPath);
    }
}
