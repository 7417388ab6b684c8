/*
 * Use case that queries an order's status. executeUseCase casts the request to PaymentRequest and
 * asks PaymentManager to query by its order id. A PayResult is wrapped in a ValueHolder for the
 * use case callback, and errors pass through unchanged.
 */
package unnamed;

/*
 * 查询订单状态的用例。
 */
public class PaymentPresenter extends UseCase {
    private final PaymentManager paymentRepository;

    @Override
    protected void executeUseCase(RequestValues requestValues) {
        // Any other RequestValues type throws ClassCastException here.
        executePayment((PaymentRequest) requestValues);
    }

    public static final class PaymentRequest implements RequestValues {
        private final String orderId;

        public PaymentRequest(String orderId) {
            this.orderId = orderId;
        }
    }

    public PaymentPresenter(PaymentManager paymentRepository) {
        this.paymentRepository = Preconditions2.checkNotNull(paymentRepository, "PaymentRepository cannot be null!");
    }

    protected void executePayment(PaymentRequest paymentRequest) {
        paymentRepository.queryOrder(paymentRequest.orderId, new ResultCallback<PayResult>() {
            @Override
            public void onResult(final PayResult result) {
                // getCallback is read when the result arrives, so it returns whichever callback
                // was set most recently on this instance.
                getCallback().onSuccess(new ValueHolder(result));
            }

            @Override
            public void onError(final Throwable error) {
                getCallback().onError(error);
            }
        });
    }
}
