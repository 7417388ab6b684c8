/*
 * Runs the game purchase flow as a process-wide singleton: startPay checks the account and sends
 * guests to login first, queries how many copies are owned and what is on sale, lets the user pick
 * a count, checks the balance, then gets a pay token and calls the purchase API. The token step,
 * requestPayToken, reuses a cached token or fetches the pay state and opens verification; the
 * token returns through onTokenResult and is delivered on the main thread. Shared fields such as
 * paying, activityRef, the callbacks, orderInfo, payCount and payState carry state between the
 * asynchronous steps, and paying makes startPay reject a second purchase until a success, failure
 * or cancel clears it.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.netease.bluebox.AppContext;
import com.netease.bluebox.R;
import com.netease.bluebox.account.LoginActivity;
import com.netease.bluebox.account.SetPayPswdActivity;
import com.netease.bluebox.account.VerifyActivity;
import com.netease.bluebox.activity.BaseActivity;
import com.netease.bluebox.api.ApiService;
import com.netease.bluebox.api.Response;
import com.netease.bluebox.data.Game;
import com.netease.bluebox.dialog.PayParamDialog;
import com.netease.bluebox.view.DialogPayRecharge;
import com.netease.loginapi.NEConfig;

import java.lang.ref.WeakReference;

import retrofit.HttpException;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * 游戏付费流程管理.
 */
public class PayManager {
    
    /**
     * Reports a purchase outcome. onFailure codes used here: -1 for a rejected start or missing
     * user data, -2 for order or sale-info problems, -3 for pay-state errors or a non-zero
     * purchase reply, -7, -8 and -9 for purchase HTTP, parse and other errors, -10 when the token
     * step is cancelled, plus login and presenter codes passed through.
     */
    public static interface PayCallback {
        public void onSuccess();
        public void onFailure(int code, String message);
        public void onCancel();
    }
    
    /**
     * Receives the outcome of requestPayToken; at most one method runs per stored callback,
     * because each notify step clears tokenCallback in the same posted task that calls it.
     */
    public interface TokenCallback {
        public void onToken(String token);
        public void onCancel();
        public void onError();
    }
    
    private static PayManager instance = null;
    private PayManager() {
    }
    
    /**
     * Created on the first call; all callers share its fields, so a new requestPayToken call
     * replaces any pending tokenCallback.
     */
    public static PayManager getInstance() {
        if (instance == null) {
            instance = new PayManager();
        }
        return instance;
    }
    
    private BaseActivity activity;
    /**
     * Removes itself on every event, so each registration handles one account event; only a
     * success goes on to the set-password screen.
     */
    private AccountLoginManager.AccountListener setPswdListener = new AccountLoginManager.AccountListener() {
        @Override
        public void onSuccess() {
            AccountLoginManager.getInstance().removeListener(setPswdListener);
            openSetPayPassword();
        }

        @Override
        public void onError(int code) {
            AccountLoginManager.getInstance().removeListener(setPswdListener);
        }

        @Override
        public void onLogout() {
            AccountLoginManager.getInstance().removeListener(setPswdListener);
        }

        @Override
        public void onAccountChanged() {
            AccountLoginManager.getInstance().removeListener(setPswdListener);
        }
    };
    
    /**
     * Needs the activity field set and a logged-in user; when the NEConfig id or token is empty it
     * shows a re-login toast instead of starting SetPayPswdActivity.
     */
    private void openSetPayPassword() {
        String id = NEConfig.getId();
        String token = NEConfig.getToken();
        if (activity != null && AccountManager.isLoggedIn()) {
            if (CommonUtils.isEmpty(id) || CommonUtils.isEmpty(token)) {
                Toast.makeText(AppContext.getInstance(), "请重新登录", Toast.LENGTH_SHORT).show();
            } else {
                SetPayPswdActivity.start(activity, AccountManager.getCurrentUser().loginType, id, token);
            }
        }
    }
    
    /**
     * Bound to the main looper, so token callbacks run on the UI thread as a later message rather
     * than inside the call that triggered them.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Password dialog opened by requestPayToken; notifyToken dismisses it and drops the reference
     * once a token is delivered.
     */
    private VerifyPasswordDialog payDialog = null;
    
    private WeakReference<BaseActivity> activityRef;
    private PayCallback payCallback;
    private TokenCallback tokenCallback;
    
    /**
     * 通知单独使用 pay token的地方. 
     */
    public void requestPayToken(BaseActivity activity, TokenCallback callback) {
        // The cached token lives in app preferences under pay_token; onTokenResult writes it and
        // clearPayToken removes it.
        String payToken = PrefCache.getAppString("pay_token");
        // A null callback keeps whatever tokenCallback was already pending.
        if (callback != null) {
            tokenCallback = callback;
        }

        // No cached token: fetch the pay state to choose between the password dialog and
        // VerifyActivity; the token comes back later through onTokenResult.
        if (CommonUtils.isEmpty(payToken)) {
            
            activity.showProgressDialog();
            
            // The request runs on the io scheduler and its result on the main thread;
            // bindToLifecycle ties the subscription to the activity's lifecycle.
            ApiService.getInstance().api.getUserPayState()
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).compose(activity.bindToLifecycle())
                .subscribe(new Action1<PayState>() {
                    @Override
                    public void call(PayState payState) {
                        handlePayState(payState);
                    }
                    public void handlePayState(PayState state) {
                        // Assigns the outer payState field, so getPayState reflects this reply as
                        // well.
                        payState = state;
                        if (!activity.isDestroyed()) {
                            activity.closeProgressDialog();
                        }
                        // Neither branch calls tokenCallback; it stays pending until
                        // onTokenResult, failPay or a failed fetch runs a notify step.
                        if (state.hasPayPassword()) {
                            payDialog = new VerifyPasswordDialog(activity);
                            payDialog.show();
                        } else {
                            VerifyActivity.launch(activity, 1);
                        }
                    }
                }, new ActivityErrorReporter(activity) {
                    @Override
                    public void onCode(int code) {
                        // A failed fetch closes the progress dialog and reports through onError of
                        // the pending token callback.
                        if (!activity.isDestroyed()) {
                            activity.closeProgressDialog();
                        }
                        notifyError();
                    }
                });
        } else {
            // A cached token goes through the same posted path, so the payDialog cleanup runs here
            // too.
            notifyToken(payToken);
        }
    }

    /**
     * A success caches the token only when it is non-empty, but delivers it either way; any
     * failure becomes onCancel.
     */
    public void onTokenResult(boolean success, String token) {
        if (success) {
            if (!CommonUtils.isEmpty(token)) {
                PrefCache.putAppString("pay_token", token);
            }
            notifyToken(token);
        } else {
            notifyCancel();
        }
    }
    
    /**
     * 支付有异常的通知. 
     */
    public void failPay() {
        // Reaches the pending token callback's onError, which in stepGamePay cancels the purchase.
        notifyError();
    }
    
    /**
     * With the cache empty, the next requestPayToken fetches the pay state and goes through
     * verification again.
     */
    public void clearPayToken() {
        PrefCache.removeApp("pay_token");
    }
    
    private void notifyToken(final String token) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (tokenCallback != null) {
                    tokenCallback.onToken(token);
                }
                // Cleared after each delivery so a later notify step cannot reach the same
                // callback twice.
                tokenCallback = null;
                if (payDialog != null && payDialog.isShowing()) {
                    payDialog.dismiss();
                }
                payDialog = null;
            }
        });
    }
    
    /**
     * Differs from notifyError only in the callback method it calls; neither touches payDialog.
     */
    private void notifyCancel() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (tokenCallback != null) {
                    tokenCallback.onCancel();
                }
                tokenCallback = null;
            }
        });
    }
    
    private void notifyError() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (tokenCallback != null) {
                    tokenCallback.onError();
                }
                tokenCallback = null;
            }
        });
    }

    /**
     * The timeout dialog is held weakly, so the singleton does not keep it reachable;
     * showRechargeTimeout sets it, and the cancel button and hideCheckingStatus dismiss it.
     */
    private WeakReference<AlertDialog> dialogRef;
    private PayContract.PayView payView;

    private PayContract.PayPresenter presenter;

    /**
     * Set only when the sale-info reply has type 1; later steps read its price and data.gid, so
     * they rely on queryPaidInfo having run first.
     */
    private PurchaseResponse orderInfo;

    /**
     * Quantity chosen in the pay dialog; starts at 1 and is only changed by a confirm, not reset
     * between purchases.
     */
    private int payCount = 1;
    /**
     * Set in startPay and cleared by failWithError, notifySuccess and onPayCancelled.
     */
    private boolean paying = false;

    /**
     * Last pay state fetched, by requestPayToken or checkUserState; null until the first reply.
     */
    private PayState payState = null;
    private int gameId = -1;
    /**
     * Registered only for guest users in startPay and removed on its first event; payStep picks
     * how the flow resumes after a successful login.
     */
    private AccountLoginManager.AccountListener loginListener = new AccountLoginManager.AccountListener() {
        @Override
        public void onSuccess() {
            AccountLoginManager.getInstance().removeListener(loginListener);
            
            // Step 1 queries again with recharge false, so an account that already owns the game
            // finishes with success at once; step values other than 1 and 2 do nothing.
            switch (payStep) {
            case 1:
                // 付款流程第一步.
                queryGamePayOrder(gameId, false);
                break;
            case 2:
                // 付款流程第二步.
                startPresenter(pendingId, pendingCount);
                break;
            }
            
        }
        @Override
        public void onError(int code) {
            AccountLoginManager.getInstance().removeListener(loginListener);
            // Login failures pass their own code through to onFailure.
            failWithMessage(code, "登录失败");
        }
        @Override
        public void onLogout() {
            AccountLoginManager.getInstance().removeListener(loginListener);
            onPayCancelled();
        }
        @Override
        public void onAccountChanged() {
            AccountLoginManager.getInstance().removeListener(loginListener);
            onPayCancelled();
        }
    };
    
    public PurchaseResponse getOrderInfo() {
        return orderInfo;
    }
    
    public int getPayCount() {
        return payCount;
    }
    
    public PayState getPayState() {
        return payState;
    }
    
    /**
     * 开始付款流程. 
     */
    public void startPay(int gameId, BaseActivity activity, PayCallback payCallback) {

        // A second start while one runs fails at once with -1 and leaves the running flow
        // untouched.
        if (paying) {
            if (payCallback != null) payCallback.onFailure(-1, "支付进行中");
            return;
        }
        if (activity == null) {
            if (payCallback != null) payCallback.onFailure(-1, "参数异常");
            return;
        }
        
        // The activity is held weakly, so the UI steps below check activityRef.get() and skip when
        // it has been collected.
        this.activityRef = new WeakReference<>(activity);
        this.payCallback = payCallback;
        this.paying = true;
        this.gameId = gameId;
        this.payStep = 1;
        // Guests go to the login screen and resume in loginListener; formal accounts query with
        // recharge true, which skips the already-owned check.
        if (AccountManager.getCurrentUser().isGuestAccount()) {
            AccountLoginManager.getInstance().addListener(loginListener);
            // The login screen is started from a one-item Observable observed on the main thread,
            // so startPay works when called off the UI thread.
            Observable.just(new Object())
            .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<Object>() {
                @Override
                public void call(Object payPrice) {
                    if (activityRef != null && activityRef.get() != null) {
                        Intent intent = new Intent(activityRef.get(), LoginActivity.class);
                        activityRef.get().startActivity(intent);
                    }
                }
            });
        } else if (AccountManager.getCurrentUser().isFormalAccount()) {
            queryGamePayOrder(gameId, true);
        } else {
            failWithMessage(-1, "无用户数据");
            return;
        }
    }
    
    /**
     * Takes the same path as a user cancel: clears paying, posts the toast and calls onCancel.
     */
    public void cancelPay() {
        onPayCancelled();
    }
    
    private int pendingCount = 0;
    private int pendingId = 0;
    /**
     * Stage to resume after login or an order status: startPay sets 1, and 2 routes to
     * startPresenter after login or to a failure on order status.
     */
    private int payStep = 0;
    
    /**
     * activityRef must already be set by startPay, since startPresenter reads it without a check.
     */
    public void startGameFlow(int id, int maxCount) {
        startPresenter(id, maxCount);
    }
    
    private void failWithMessage(final int code, final String message) {
        failWithError(code, message, null);
    }
    /**
     * paying is cleared first, the toast is posted to the main thread, and onFailure runs
     * synchronously on the current thread, so the callback can run before the toast shows.
     */
    private void failWithError(final int code, final String message, Throwable error) {
        paying = false;
        Observable.just(new Object()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Action1<Object>() {
            @Override
            public void call(Object o) {
                if (activityRef != null && activityRef.get() != null) {
                    ToastUtils.showToast(activityRef.get(), message);
                }
            }
        });
        if (payCallback != null) {
            payCallback.onFailure(code, message);
        }
        // With a Throwable, the tracker gets the message plus the stack lines from
        // CommonUtils.getStackTraceLines with 10 as its limit; without one it gets null.
        EventTracker.getInstance().trackPayError(message, error != null ? CommonUtils.getStackTraceLines(error, 10) : null);
    }
    /**
     * 通知支付成功. 
     */
    private void notifySuccess() {
        // Unlike the failure and cancel paths, success shows no toast.
        paying = false;
        if (payCallback != null) {
            payCallback.onSuccess();
        }
    }

    /**
     * 通知支付取消. 
     */
    private void onPayCancelled() {
        paying = false;
        Observable.just(new Object()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Action1<Object>() {
            @Override
            public void call(Object o) {
                if (activityRef != null && activityRef.get() != null) {
                    ToastUtils.showToast(activityRef.get(), "已取消购买");
                }
            }
        });
        if (payCallback != null) {
            payCallback.onCancel();
        }
    }
    
    private void onRechargeEvent(ProductDetailResponse productDetailResponse) {
        if (activityRef != null && activityRef.get() != null) {
            GameDataManager.getInstance().getOrCreateGame(orderInfo.data.gid);
        }
    }
    
    private void onTimer(String tag, long now) {
        if (activityRef != null && activityRef.get() != null) {
        }
    }
    
    /**
     * Non-cancelable dialog: it closes through its cancel button, which also stops the presenter's
     * wait, or through hideCheckingStatus.
     */
    private void showRechargeTimeout() {
        if (activityRef != null && activityRef.get() != null) {
            
            AlertDialog.Builder builder = new AlertDialog.Builder(activityRef.get());
            View contentView = LayoutInflater.from(activityRef.get()).inflate(R.layout.dialog_recharge_timeout, null);
            builder.setView(contentView);
            builder.setCancelable(false);

            //  设置按钮.
            TextView tv = (TextView) contentView.findViewById(R.id.cancel);
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // presenter is set by startPresenter, and this dialog is only opened from that
                    // view's showStatusTimeout.
                    presenter.cancelWaiting();
                    if (dialogRef != null && dialogRef.get() != null) {
                        dialogRef.get().dismiss();
                        dialogRef = null;
                    }
                }
            });
            
            
            AlertDialog dialog = builder.create();
            dialogRef = new WeakReference<>(dialog);
            dialog.show();
        }
    }
        
    /**
     * Fetches how many copies the user already paid for; recharge true always moves on to sale
     * info, while recharge false first treats a count above 0 as already owned and reports
     * success.
     */
    private void queryGamePayOrder(final int id, final boolean recharge) {
        ApiService.getInstance().api.getGamePayOrder(id)
            .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<Response>() {
                    @Override
                    public void call(Response response) {
                        handlePayOrderCount(response);
                    }
                    public void handlePayOrderCount(Response response) {
                        // total_num arrives as an untyped extra property; a missing key counts as
                        // 0, so with recharge false the flow goes on to queryPaidInfo with 0.
                        Integer totalNum = (Integer) response.getAdditionalProperties("total_num");
                        int num = 0;
                        if (totalNum != null) num = totalNum;
                        if (recharge) {
                            // 直接查询游戏支付信息.
                            queryPaidInfo(id, num);
                        } else {
                            // 先检查已付款数，已付款过则直接通知成功.
                            if (num > 0) {
                                // 游戏已购买过.
                                notifySuccess();
                            } else {
                                queryPaidInfo(id, num);
                            }
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        handleError(throwable);
                    }
                    public void handleError(Throwable throwable) {
                        failWithError(-2, "获取用户游戏购买信息异常：" + throwable.toString(), throwable);
                    }
                });
    }

    /**
     * 查询游戏支付信息. 
     */
    private void queryPaidInfo(final int id, final int num) {
        
        ApiService.getInstance().api.getGamePaidInfo(id)
            .subscribeOn(Schedulers.io())
                    .unsubscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Action1<PurchaseResponse>() {
                @Override
                public void call(PurchaseResponse purchaseResponse) {
                    handlePaidInfo(purchaseResponse);
                }
                public void handlePaidInfo(PurchaseResponse purchaseResponse) {
                    // orderInfo is stored before the count check, so it is set even when the game
                    // turns out to be sold out.
                    if (purchaseResponse.getType() == 1) {
                        // 先拿到所有需要的数据参数, 然后控制界面交互.
                        PayManager.this.orderInfo = purchaseResponse;
                        // The already-paid count feeds getAvailableCount; a result of 0 or less
                        // ends with the sold-out failure, a positive one is passed to the pay
                        // dialog.
                        int availableCount = purchaseResponse.getAvailableCount(num);
                        if (availableCount > 0) {
                            showPayDialog(purchaseResponse, availableCount);
                        } else {
                            String message = "游戏卖完了";
                            failWithMessage(-2, message);
                        }
                    } else {
                        String message = "支付参数异常";
                        failWithMessage(-2, message);
                    }
                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    handleError(throwable);
                }
                public void handleError(Throwable throwable) {
                    String message = "获取游戏支付信息异常：" + throwable.toString();
                    failWithError(-2, message, throwable);
                }
            });
    }
    
    // 显示付款参数对话框, 确认付款数量.
    private void showPayDialog(PurchaseResponse purchaseResponse, int availableCount) {
        // Needs a live activity; the game shown in the dialog is looked up or created from
        // orderInfo's gid.
        if (activityRef != null && activityRef.get() != null) {
            Game game = GameDataManager.getInstance().getOrCreateGame(orderInfo.data.gid);
            PayParamDialog.create(activityRef.get(), game, purchaseResponse, availableCount)
                .setListener(new PayParamDialog.Listener() {
                @Override
                public void onCancel() {
                    onPayCancelled();
                }
                @Override
                public void onConfirm(int count) {
                    // The confirmed count replaces payCount before the balance check, which
                    // multiplies the price by it.
                    payCount = count;
                    checkUserState();
                }
            });
        }
    }

    /**
     * Shared fetch for checkUserState; a failure ends the flow with -3 and the exception text.
     */
    private void queryUserPayState(Action1<PayState> action) {
        ApiService.getInstance().api.getUserPayState()
            .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(action, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        handleError(throwable);
                    }
                    public void handleError(Throwable throwable) {
                        failWithError(-3, throwable.toString(), throwable);
                    }
                });
    }
    // 检查用户账户余额.
    private void checkUserState() {
        
        Logger.info("stepCheckUserState");

        queryUserPayState(new Action1<PayState>() {
            @Override
            public void call(PayState payState) {
                handlePayState(payState);
            }
            public void handlePayState(PayState payState) {
                // Stored for getPayState and for showRecharge, which passes the balance to the
                // recharge dialog.
                PayManager.this.payState = payState;
                if (payState.hasPayPassword()) {
                    // The balance must cover price times count: price 6 and count 2 need 12, so a
                    // balance of 10 opens the recharge dialog while 12 goes on to payment.
                    if (payState.getTotalYoNum() >= orderInfo.getPrice() * payCount) {
                        // 账户余额够, 验证密码, 完成付款调用.
                        stepGamePay();
                    } else {
                        showRecharge();
                    }
                } else {
                    // Without a pay password the balance is not compared; requestPayToken then
                    // launches VerifyActivity if no token is cached.
                    stepGamePay();
                }
            }
        });
    }

    // 充值界面.
    private void showRecharge() {
        // Nothing is shown when the activity is gone; the dialog gets price, count, order and
        // current balance.
        if (activityRef != null && activityRef.get() != null) {
            
            DialogPayRecharge dialog = new DialogPayRecharge(activityRef.get(), orderInfo.getPrice(), payCount, orderInfo, payState.getTotalYoNum());
            dialog.show();
        }
    }
    
    /**
     * 控制付款接口.
     */
    private void startPresenter(int id, int maxCount) {
        // 支付对象开始.
        payView = new PayContract.PayView() {
            
            public void bindPresenter(PayContract.PayPresenter presenter) {
            }
            
            @Override
            public void setPresenter(BasePresenter presenter) {
                
                // The cast expects a PayPresenter; bindPresenter ignores it, and this class keeps
                // its own presenter field instead.
                bindPresenter((PayContract.PayPresenter) presenter);
            }
            @Override
            public void showLoading(boolean loading) {
                // Loading state maps to the activity's progress dialog; both branches skip when
                // the activity is gone.
                if (loading) {
                    if (activityRef != null && activityRef.get() != null) {
                        ((BaseActivity) activityRef.get()).showProgressDialog(false);
                    }
                } else {
                    if (activityRef != null && activityRef.get() != null) {
                        ((BaseActivity) activityRef.get()).closeProgressDialog();
                    }
                }
            }
            
            @Override
            public void showError(RequestError requestError) {
                // 支付流程出错，回调上层界面操作.
                Logger.error(requestError);
                // Presenter errors end the flow through failWithMessage with the presenter's own
                // code and message.
                failWithMessage(requestError.getCode(), requestError.getMessage());
            }
            
            // The PayManager.this prefix is needed because this view method has the same name and
            // would otherwise call itself.
            @Override
            public void onPayCancelled() {
                // 调用取消，回调上层界面操作.
                PayManager.this.onPayCancelled();
            }
            
            @Override
            public void showCheckingStatus() {
                // view展示，界面显示给用户.
            }
            
            @Override
            public void hideCheckingStatus() {
                // 只表示界面消失.
                if (dialogRef != null && dialogRef.get() != null) {
                    dialogRef.get().dismiss();
                }
            }
            
            @Override
            public void showStatusTimeout() {
                showRechargeTimeout();
            }
            
            @Override
            public void showOrderStatus(PayResult result) {
                // payStep 1 moves on to payment, 2 reports the result as a failure with its code
                // and message, and other values ignore the status.
                switch (payStep) {
                case 1:
                    stepGamePay();
                    break;
                case 2:
                    failWithMessage(result.code, result.message);
                    break;
                }
            }
        };
        // A new view and presenter are built on every call, replacing the previous ones.
        presenter = new OrderPayPresenter(PayEnvironment.getInstance(), payView);
        presenter.startPay(id, maxCount, activityRef.get());
    }
    
    private void stepGamePay() {
        
        // Each call asks for a token again; the retries below re-enter here and reuse the cached
        // token unless it was cleared first.
        Logger.info("stepGamePay");
        
        // 进入控制游戏购买流程.
        
        if (activityRef != null && activityRef.get() != null) {
            PayManager.this.requestPayToken(activityRef.get(), new TokenCallback() {
                @Override
                public void onToken(String token) {
                    Logger.info("getpayToken success");
                    // 获取 payToken 成功.
                    
                    ApiService.getInstance().api.gamePaid(PayRequest.create(token, orderInfo.data.gid, payCount))
                    .subscribeOn(Schedulers.io())
                            .unsubscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(new Action1<CommentResponse>() {
                                @Override
                                public void call(CommentResponse commentResponse) {
                                    handlePayResult(commentResponse);
                                }
                                public void handlePayResult(CommentResponse commentResponse) {
                                    // Only retCode 0 counts as success; any other value in a
                                    // normal reply fails with -3.
                                    switch (commentResponse.retCode) {
                                    case 0:
                                        notifySuccess();
                                        break;
                                    default:
                                        failWithMessage(-3, "付费下载服务器错误");
                                        break;
                                    }
                                }
                            }, new Action1<Throwable>() {
                                @Override
                                public void call(Throwable throwable) {
                                    handleError(throwable);
                                }
                                public void handleError(Throwable throwable) {
                                    // An HTTP error body is parsed as a Response, and its retCode
                                    // chooses the next step.
                                    if (throwable instanceof HttpException) {
                                        HttpException httpException = (HttpException) throwable;
                                        try {
                                            Response response = ApiService.getInstance().mapper
                                                    .readValue(httpException.response().errorBody().string(), Response.class);
                                            switch (response.retCode) {
                                            case -5:
                                                // -5 repeats payment with the same cached token.
                                                stepGamePay();
                                                break;
                                            case -4:
                                                // -4 clears the cached token first, so the retry
                                                // goes through requestPayToken's fetch and
                                                // verification again.
                                                clearPayToken();
                                                stepGamePay();
                                                break;
                                            case -1:
                                                // -1 goes back to the balance check, which may open
                                                // the recharge dialog instead.
                                                checkUserState();
                                                break;
                                            default:
                                                // Other codes fail with -7, using the server message
                                                // when present and otherwise a text with the HTTP
                                                // status and retCode.
                                                if (response.mMessage != null) {
                                                    failWithError(-7, response.mMessage, throwable);
                                                } else {
                                                    failWithMessage(-7, "游戏购买错误(" + httpException.code() + ","+ response.retCode + ")");
                                                }
                                                break;
                                            }
                                        } catch (Exception e) {
                                            // Reading or parsing the error body failed, reported
                                            // as -8.
                                            failWithError(-8, e.toString(), e);
                                        }
                                    } else {
                                        // Errors that are not HttpException fail with -9.
                                        failWithError(-9, throwable.toString(), throwable);
                                    }
                                    
                                    // Logged after whichever branch ran, retries included.
                                    Logger.error("gamePaid error:" + throwable.toString());
                                }
                            });
                }
                // A cancelled token step, meaning onTokenResult with success false, fails with
                // -10; onError below, reached from a failed pay-state fetch or failPay, cancels
                // the purchase instead.
                @Override
                public void onCancel() {
                    // 获取 payToken 失败.
                    failWithMessage(-10, "token failed");
                }
                @Override
                public void onError() {
                    onPayCancelled();
                }
            });
        }
        
        
        
    }

}
