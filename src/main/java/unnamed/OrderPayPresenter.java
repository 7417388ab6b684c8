/*
 * Drives a payment from order creation to confirmation for a pay view. startPay keeps the activity
 * weakly, requests a pre-order, and passes its pay info to the payment call. On success it polls
 * the order status with growing delays until a final state, an error or a user cancel. The state
 * field and the cancelled flag are shared between the poll callbacks and cancelWaiting, and
 * onOrderCreated resets them for each order.
 */
package unnamed;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

public class OrderPayPresenter extends HostedViewWrapper<PayContract.PayView>
        implements PayContract.PayPresenter {

    private long startTime = 0l;
    private String orderNo = "";
    /**
     * Delay before the next status query. It doubles after each response and is held at
     * mMaxInterval once it reaches it.
     */
    private long mCheckInterval = 100l;
    private long mMaxInterval = 1000l * 5;
    /**
     * Once this many milliseconds have passed since startTime, the view gets the timeout notice,
     * but polling goes on.
     */
    private long timeout = 1000l * 30l;

    private WeakReference<Activity> activityRef;

    private final CreateOrderCall createOrderCall;
    private final PayCall payCall;
    private final PaymentPresenter queryCall;


    /**
     * STATE_WAITING means a query is scheduled or running. STATE_TIMEOUT means a response arrived
     * and the next query is not yet scheduled. STATE_CANCELLED stops the poll loop.
     */
    private final static int STATE_NONE = 0;
    private final static int STATE_WAITING = 1;
    private final static int STATE_TIMEOUT = 2;
    private final static int STATE_CANCELLED = 3;

    /**
     * Set by cancelWaiting while a query is pending; the next response then ends polling instead
     * of scheduling another query.
     */
    private boolean cancelled = false;
    private boolean timeoutNotified = false;
    private int state = STATE_NONE;

    public OrderPayPresenter(PayEnvironment host, PayContract.PayView payView) {
        super(host, payView);
        createOrderCall = new CreateOrderCall(PaymentManager.getInstance());
        payCall = new PayCall(PaymentManager.getInstance());
        queryCall = new PaymentPresenter(PaymentManager.getInstance());
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }



    @Override
    public void startPay(int payMethod, int point, Activity activity) {
        // The weak reference keeps the presenter from holding the activity alive, and launchPay
        // checks that it is still there.
        activityRef = new WeakReference<>(activity);
        view.showLoading(true);
        requestOrder(payMethod, point);
    }

    @Override
    public void cancelWaiting() {
        PayLogger.log("cancelWattingOrderState");
        // While a query is pending, only the flag is set, and that query's response completes the
        // cancel. Between responses, the cancel is shown at once and STATE_CANCELLED makes
        // pollStatus return. In STATE_NONE or STATE_CANCELLED nothing happens.
        switch (state) {
            case STATE_WAITING: {
                cancelled = true;
                return;
            }
            case STATE_TIMEOUT: {
                cancelled = true;
                state = STATE_CANCELLED;
                view.hideCheckingStatus();
                view.showLoading(false);
                view.showError(RequestError.create(4,
                        "\u7528\u6237\u653e\u5f03\u5145\u503c\u72b6\u6001\u68c0\u67e5"));
                break;
            }
        }
    }

    private void requestOrder(int payMethod, int point) {
        host.execute(
                createOrderCall,
                new CreateOrderCall.Params(payMethod, point),
                new UseCase.Callback<ValueHolder<PreOrderResponse>>() {
                    @Override
                    public void onSuccess(ValueHolder<PreOrderResponse> response) {
                        launchPay(response.getValue());
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        view.showLoading(false);
                        view.showError(
                                RequestError.createWithCause(
                                        100, "\u9884\u4e0b\u5355\u9519\u8bef", throwable));
                    }
                });
    }


    private void launchPay(final PreOrderResponse order) {
        // If the activity has been collected, no payment starts and error 20 is shown.
        if (activityRef != null && activityRef.get() != null) {
            host.execute(payCall, new PayCall.Params(order.getPayInfo(), activityRef.get()),
                    new UseCase.Callback<ValueHolder<PayResult2>>() {
                        @Override
                        public void onSuccess(ValueHolder<PayResult2> response) {
                            // Code 0 starts status polling, code 2 reports a user cancel, code 3
                            // opens another screen, and any other code is shown as error 200.
                            switch (response.getValue().code){
                                case 0:
                                    onOrderCreated(order.getOrderId());
                                    break;
                                case 2:
                                    view.showLoading(false);
                                    view.onPayCancelled();
                                    break;
                                case 3:
                                    // open the activity named by the result inside this app's package
                                    Activity err_activity = activityRef.get();
                                    if(null != err_activity){
                                        String packageName = err_activity.getPackageName();
                                        Intent intent = new Intent();
                                        // The class name is the package name with activityName
                                        // appended, so package "com.a" with ".X" gives "com.a.X".
                                        // The loading indicator is left showing.
                                        intent.setComponent(new ComponentName(packageName, packageName+response.getValue().activityName));
                                        err_activity.startActivity(intent);
                                    }
                                    break;
                                default:
                                    view.showLoading(false);
                                    view.showError(RequestError.create(200, "\u7b2c\u4e09\u65b9\u652f\u4ed8\u9519\u8bef"));
                            }
                        }

                        @Override
                        public void onError(Throwable throwable) {
                            view.showLoading(false);
                            view.showError(RequestError.createWithCause(200,
                                            "\u7b2c\u4e09\u65b9\u652f\u4ed8\u9519\u8bef", throwable));
                        }
                    });
        }
        else {
            view.showLoading(false);
            view.showError(RequestError.create(20, "activity \u4e0d\u5b58\u5728"));
        }
    }

    private void onOrderCreated(String orderNumber) {
        // Resets all per-order polling state, including a STATE_CANCELLED left by an earlier order
        // that would otherwise make pollStatus return at once.
        startTime = System.currentTimeMillis();
        this.orderNo = orderNumber;
        mCheckInterval = 100l;
        cancelled = false;
        state = STATE_NONE;
        timeoutNotified = false;
        view.showCheckingStatus();
        pollStatus();
    }

    private void pollStatus() {
        if (state == STATE_CANCELLED) {
            return;
        }
        state = STATE_WAITING;
        // The host runs the query after mCheckInterval milliseconds. The next query is scheduled
        // only from this success callback, so at most one query is pending at a time.
        host.executeDelayed(mCheckInterval, TimeUnit.MILLISECONDS, queryCall, new PaymentPresenter.PaymentRequest(orderNo),
                new UseCase.Callback<ValueHolder<PayResult>>() {
                    @Override
                    public void onSuccess(ValueHolder<PayResult> response) {
                        state = STATE_TIMEOUT;
                        final PayResult result = response.getValue();
                        if (null != result) {
                            // Order states 3 and 4 are final: the result is shown and polling
                            // stops, even when a cancel is pending.
                            switch (result.state) {
                                case 3:
                                case 4: {
                                    view.hideCheckingStatus();
                                    view.showLoading(false);
                                    view.showOrderStatus(result);
                                    return;
                                }
                            }
                        }
                        if (cancelled) {
                            state = STATE_CANCELLED;
                            view.hideCheckingStatus();
                            view.showLoading(false);
                            view.showError(RequestError.create(
                                    4, "\u7528\u6237\u653e\u5f03\u5145\u503c\u72b6\u6001\u68c0\u67e5"));
                            return;
                        }
                        // timeoutNotified makes the timeout notice appear only once per order.
                        if (System.currentTimeMillis() - startTime > timeout
                                && !timeoutNotified) {
                            timeoutNotified = true;
                            view.showStatusTimeout();
                        }
                        // Starting from 100 ms, the delays double: 100, 200, 400, 800 and onward.
                        // Once the value is at or above mMaxInterval, it is set to mMaxInterval.
                        if (mCheckInterval < mMaxInterval) {
                            mCheckInterval *= 2;
                        }
                        else {
                            mCheckInterval = mMaxInterval;
                        }

                        pollStatus();
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        // A failed query ends polling, because nothing is scheduled after an
                        // error.
                        view.hideCheckingStatus();
                        view.showLoading(false);
                        view.showError(RequestError.createWithCause(300, "\u83b7\u53d6\u72b6\u6001\u9519\u8bef", throwable));
                    }
                });
    }

}
