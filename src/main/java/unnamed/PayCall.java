/*
 * Runs a payment through PaymentManager and turns each of the channel callback's four outcomes
 * into one success or error on the use case's callback. A real result passes through unchanged.
 * Cancel and waiting-for-result are reported as successes that carry PayResult2 objects built
 * here, so a caller tells them apart by code, not by onError. Only a failure the channel reports
 * reaches onError.
 */
package unnamed;

import android.app.Activity;

/*
 * 支付的用例：通过选定的支付通道支付预订单。
 * 结果码：0 成功（通道给出），2 用户取消，3 等待结果界面（activityName 为其路径）。
 */
public class PayCall extends UseCase<PayCall.Params, ValueHolder<PayResult2>> {
    private final PaymentManager paymentRepository;

    public static final class Params implements UseCase.RequestValues {
        private final PayInfo payInfo;
        private final Activity activity;

        public Params(PayInfo payInfo, Activity activity) {
            this.payInfo = payInfo;
            this.activity = activity;
        }
    }

    public PayCall(PaymentManager paymentRepository) {
        // Checked once at construction, so executeUseCase never has to test the repository for
        // null.
        this.paymentRepository = Preconditions2.checkNotNull(paymentRepository, "PaymentRepository cannot be null!");
    }

    @Override
    protected void executeUseCase(Params params) {
        paymentRepository.pay(params.payInfo, params.activity, new PaymentChannel.PaymentCallback() {
            @Override
            public void onResult(PayResult2 result) {
                getCallback().onSuccess(new ValueHolder<>(result));
            }

            @Override
            public void onError(Throwable e) {
                getCallback().onError(e);
            }

            @Override
            public void onCancel() {
                PayResult2 result = new PayResult2();
                result.code = 2;
                // A cancel carries no text from the channel, so the message is left empty.
                result.message = "";
                getCallback().onSuccess(new ValueHolder<>(result));
            }

            @Override
            public void onWaitingForResult(String intentPath) {
                PayResult2 result = new PayResult2();
                result.code = 3;
                result.message = "";
                // The path given by the channel is handed on so the caller can open the waiting
                // screen.
                result.activityName = intentPath;
                getCallback().onSuccess(new ValueHolder<>(result));
            }
        });
    }
}
