/*
 * Splits recharge payment between a view that only displays states and a presenter that starts the
 * payment and can stop waiting for the order status.
 */
package unnamed;

import android.app.Activity;

/**
 * 充值支付的视图与表现层约定。
 */
public interface PayContract {

    /**
     * Takes its presenter as a BasePresenter; it is a PayPresenter.
     */
    interface PayView extends BaseView<BasePresenter> {
        void showLoading(boolean loading);

        void showError(RequestError error);

        void onPayCancelled();

        /**
         * 订单已支付，开始检查订单状态。
         */
        void showCheckingStatus();

        /**
         * Counterpart of showCheckingStatus.
         */
        void hideCheckingStatus();

        /**
         * 订单状态检查超时。
         */
        void showStatusTimeout();

        /**
         * 订单的最终状态。
         */
        void showOrderStatus(PayResult result);
    }

    interface PayPresenter extends BasePresenter {
        /**
         * @param payMethod 支付通道：1 微信，2 支付宝
         * @param amount    充值金额
         */
        void startPay(int payMethod, int amount, Activity activity);

        /**
         * Ends the wait for the order status that startPay began.
         */
        void cancelWaiting();
    }
}
