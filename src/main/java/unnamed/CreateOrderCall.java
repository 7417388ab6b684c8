/*
 * Use case that creates a top-up order. It sets the payment channel on the manager, asks for a
 * pre-order of the given amount, and forwards the result, wrapped in a ValueHolder, or the error
 * to the use case's callback.
 */
package unnamed;

/*
 * 创建订单的用例：选择支付通道，再向它请求预订单。
 */
public class CreateOrderCall extends UseCase<CreateOrderCall.Params, ValueHolder<PreOrderResponse>> {
    private final PaymentManager paymentRepository;

    public static final class Params implements UseCase.RequestValues {
        private final int payMethod;
        private final int amount;

        /**
         * @param payMethod 支付通道：1 微信，2 支付宝
         * @param amount    充值金额
         */
        public Params(int payMethod, int amount) {
            this.payMethod = payMethod;
            this.amount = amount;
        }
    }

    public CreateOrderCall(PaymentManager paymentRepository) {
        this.paymentRepository = Preconditions2.checkNotNull(paymentRepository, "PaymentRepository cannot be null!");
    }

    @Override
    protected void executeUseCase(Params params) {
        // The order matters: the channel is chosen first, then the pre-order is requested on the
        // same manager.
        paymentRepository.selectChannel(params.payMethod);
        paymentRepository.requestPreOrder(params.amount, new ResultCallback<PreOrderResponse>() {
            @Override
            public void onResult(PreOrderResponse result) {
                getCallback().onSuccess(new ValueHolder<>(result));
            }

            @Override
            public void onError(Throwable e) {
                getCallback().onError(e);
            }
        });
    }
}
