/*
 * A non-cancellable dialog that shows the pending order's game name, quantity, price and balance,
 * then submits the entered payment password for a pay token. Order, count and balance are read
 * from the shared PayManager when the dialog is created, and the token or failure is reported back
 * to PayManager. Completing the password view triggers submitPassword, whose request runs on an IO
 * thread, returns on the main thread and is bound to the activity lifecycle.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.netease.bluebox.R;
import com.netease.bluebox.account.VerifyActivity;
import com.netease.bluebox.activity.BaseActivity;
import com.netease.bluebox.api.ApiService;
import com.netease.bluebox.api.Response;
import com.netease.bluebox.data.Game;
import com.netease.bluebox.view.PayPswdView;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * 支付密码确认的dialog
 */
public class VerifyPasswordDialog extends AlertDialog {

    private BaseActivity activity;
    private Context context;
    private View closeButton;
    private TextView gameNameView;
    private TextView priceView;
    private TextView balanceView;
    private PayPswdView passwordInput;
    private TextView forgetButton;

    /**
     * Set once a token response arrives; afterwards further password completions are ignored.
     */
    private boolean submitted = false;


    public VerifyPasswordDialog(BaseActivity activity) {
        super(activity);
        this.context = activity;
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The views are built and passed to setView before super.onCreate, which lays out the
        // dialog with that view.
        View contentView = View.inflate(context, R.layout.dialog_verify_pswd, null);

        closeButton = contentView.findViewById(R.id.pswd_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissOnClose();
            }
        });

        ImageView imageView = (ImageView) contentView.findViewById(R.id.pswd_name_bg1);
        ImageView imageView2 = (ImageView) contentView.findViewById(R.id.pswd_name_bg2);
        ImageView imageView3 = (ImageView) contentView.findViewById(R.id.pswd_name_bg3);
        ImageHelper.tintViewBackground((View) imageView);
        ImageHelper.tintViewBackground((View) imageView2);
        ImageHelper.tintViewBackground((View) imageView3);


        gameNameView = (TextView) contentView.findViewById(R.id.pswd_game_name);
        priceView = (TextView) contentView.findViewById(R.id.pswd_game_price);
        balanceView = (TextView) contentView.findViewById(R.id.pswd_balance);
        passwordInput = (PayPswdView) contentView.findViewById(R.id.pswd_input);
        passwordInput.setInputListener(inputListener);

        forgetButton = (TextView) contentView.findViewById(R.id.pswd_forget);
        forgetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // forget password
                VerifyActivity.launch(activity, 2);
            }
        });

        // The count multiplies the unit price and, above 1, is appended to the name; a count of 3
        // shows the name followed by X3 and three times the price.
        int count = PayManager.getInstance().getPayCount();
        PurchaseResponse purchaseResponse = PayManager.getInstance().getOrderInfo();
        if (purchaseResponse != null && purchaseResponse.data != null) {
            Game game = GameDataManager.getInstance().getOrCreateGame(purchaseResponse.data.gid);
            if (game != null) {
                int amount = count;
                if (amount > 1) {
                    gameNameView.setText(game.getName() + " X" + amount);
                } else {
                    gameNameView.setText(game.getName());
                }
            }
            priceView.setText(PriceFormatter.format(purchaseResponse.getPrice() * count, false));
        } else {
            // Missing order data is logged and the dialog is dismissed, but the rest of onCreate
            // still runs.
            Logger.log("VerifyPswdActivity", "GamePayInfo: " + purchaseResponse);
            dismiss();
        }

        PayState responsePayState = PayManager.getInstance().getPayState();
        if (responsePayState != null && responsePayState.data != null) {
            balanceView.setText("我的Yo钻：" + PriceFormatter.format(responsePayState.getTotalYoNum(), false));
        } else {
            Logger.log("VerifyPswdActivity", "ResponsePayState: " + responsePayState);
            dismiss();
        }
        setView(contentView);
        // The back key can't close it; the close button instead dismisses and reports a failed
        // payment to PayManager.
        setCancelable(false);
        super.onCreate(savedInstanceState);
    }

    private void dismissOnClose() {
        dismiss();
        PayManager.getInstance().failPay();
    }

    private PayPswdView.OnPasswordInputListener inputListener = new PayPswdView.OnPasswordInputListener() {
        @Override
        public void onPasswordComplete(String password) {
            submitPassword(password);
        }
    };

    private void submitPassword(String password) {
        // Empty passwords and any input after a token has been received return without a request.
        if (submitted || CommonUtils.isEmpty(password)) {
            return;
        }
        if (activity != null) {
            // The progress dialog is closed in both the success and error handlers.
            activity.showProgressDialog();
        }
        ApiService.getInstance().api
                .getPayToken(PasswordRequest.create(password))
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(activity.<Response>bindToLifecycle())
                .subscribe(new Action1<Response>() {
                    @Override
                    public void call(Response response) {
                        onPayToken(response);
                    }

                    public void onPayToken(Response response) {
                        submitted = true;
                        if (activity != null) {
                            activity.closeProgressDialog();
                        }
                        // The token is read from the reply's additional properties and passed to
                        // PayManager with true after the dialog closes.
                        String token = (String) response.getAdditionalProperties("pay_token");
                        dismiss();
                        PayManager.getInstance().onTokenResult(true, token);

                    }
                }, new ToastErrorReporter() {
                    @Override
                    public void onCode(int code) {
                        if (activity != null) {
                            activity.closeProgressDialog();
                        }
                        passwordInput.clearInput();
                    }
                });
    }
}
