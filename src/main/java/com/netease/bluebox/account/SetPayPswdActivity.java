/*
 * Collects a six-digit payment password twice through a hidden text field and, when both entries
 * match, sends it to the server with the URS id, token and login type from the launch intent. Each
 * change to the field is mirrored into inputText and shown as dots. Six characters trigger a step
 * 200 ms later that either stores the first entry or compares the second entry against it. A match
 * goes through handler2 to submitPswd, whose success sets paySucceeded and hands the returned pay
 * token to PayManager. Every call to finish fails the pending payment unless paySucceeded was set.
 */
package com.netease.bluebox.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.netease.bluebox.R;
import com.netease.bluebox.activity.SecondaryBaseActivity;
import com.netease.bluebox.api.ApiService;
import com.netease.bluebox.api.Response;

import java.util.ArrayList;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import unnamed.Logger;
import unnamed.PasswordChangeRequest;
import unnamed.PasswordRequest;
import unnamed.PayManager;
import unnamed.ToastUtils;
import unnamed.VectorDrawableUtils;
import unnamed.ActivityErrorReporter;
import unnamed.CommonUtils;

public class SetPayPswdActivity extends SecondaryBaseActivity {

    /**
     * Carries the URS login type, id and token from the verification step as extras; submitPswd
     * sends them along with the new password.
     */
    public static void start(Activity activity, int loginType, String ursId, String ursToken) {
        Intent intent = new Intent(activity, SetPayPswdActivity.class);
        intent.putExtra("loginType", loginType);
        intent.putExtra("ursId", ursId);
        intent.putExtra("ursToken", ursToken);
        intent.putExtras(intent);
        activity.startActivity(intent);
    }


    private TextView hintText;
    private TextView errorHintText;

    private View editGroup;
    /**
     * Six dot views, one per digit; updateDots shows the first N views for N typed characters.
     */
    private List<View> pswdViews = new ArrayList<>();
    /**
     * Receives all typed input; its text is mirrored into inputText and the dots.
     */
    private EditText fakeEdit;

    /**
     * The first entry, kept while the user types the confirmation; while none is stored, the next
     * six characters start a new first entry.
     */
    private String firstPswd;
    private String inputText;
    /**
     * False from the moment six characters arrive until the delayed step has run, so the watcher
     * ignores the clearing of the field done in between and any further typing.
     */
    private boolean canCheckInput = true;

    private int loginType;
    private String ursId;
    private String ursToken;

    /**
     * Set only when the server accepts the new password; finish reads it to decide whether to
     * report a failed payment.
     */
    private boolean paySucceeded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_pay_pswd);

        initAppBar(R.id.activity_pay_pswd_appbar, VectorDrawableUtils.getTintedVector(R.drawable.icon_72_goback, R.color.ColorIconSecondary),
                "支付密码设置", null, null, null, null);
        appBarIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        loginType = getIntent().getIntExtra("loginType", 0);
        ursId = getIntent().getStringExtra("ursId");
        ursToken = getIntent().getStringExtra("ursToken");

        hintText = (TextView) findViewById(R.id.set_pswd_hint);
        errorHintText = (TextView) findViewById(R.id.set_pswd_error_hint);
        hintText.setText("请设置支付密码");

        editGroup = findViewById(R.id.set_pswd_edit_group);
        pswdViews.add(findViewById(R.id.set_pswd_edit_1));
        pswdViews.add(findViewById(R.id.set_pswd_edit_2));
        pswdViews.add(findViewById(R.id.set_pswd_edit_3));
        pswdViews.add(findViewById(R.id.set_pswd_edit_4));
        pswdViews.add(findViewById(R.id.set_pswd_edit_5));
        pswdViews.add(findViewById(R.id.set_pswd_edit_6));

        fakeEdit = (EditText) findViewById(R.id.set_pswd_fake_edit);
        fakeEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (canCheckInput) {
                    Logger.debug("SetPswd", "onTextChanged: " + s.length());
                    inputText = s.toString();
                    updateDots();
                }
            }

            @Override
            public void afterTextChanged(final Editable s) {
                // Fires once per six-character entry, because canCheckInput is dropped before
                // posting. Example: typing 1 to 6 reaches here on the sixth digit, and 200 ms
                // later, with no first entry stored, showConfirmStep saves "123456".
                if (s.length() >= 6 && canCheckInput) {
                    Logger.debug("SetPswd", "afterTextChanged: " + s.length());
                    canCheckInput = false;
                    handler2.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            // The step runs 200 ms later, when the activity may already be closed,
                            // so it returns before touching any views.
                            if (isDestroyed()) {
                                return;
                            }
                            if (CommonUtils.isEmpty(firstPswd)) {
                                showConfirmStep();
                            } else {
                                checkConfirmation(inputText);
                            }
                            // Re-enabled only after the step has cleared the field, so that clear
                            // never reaches inputText.
                            canCheckInput = true;
                        }
                    }, 200);
                }
            }
        });
        // Returning false from onCreateActionMode stops the copy and paste menus, so digits can
        // only be typed; the insertion callback exists only from API 23.
        fakeEdit.setCustomSelectionActionModeCallback(actionModeCallback);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            fakeEdit.setCustomInsertionActionModeCallback(actionModeCallback);
        }
        editGroup.setEnabled(false);

        CommonUtils.showSoftInput(fakeEdit);
    }

    @Override
    protected String getPageName() {
        return "PayPassword";
    }

    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
        }
    };

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Back, the app bar icon and the success toast all end here; unless the password was set,
     * PayManager is told the payment failed.
     */
    @Override
    public void finish() {
        super.finish();
        if (!paySucceeded) {
            PayManager.getInstance().failPay();
        }
    }

    private void updateDots() {
        // Null counts as length zero. Example: inputText "123" gives len 3, so views 0 to 2 are
        // visible and 3 to 5 are gone.
        int len = inputText == null ? 0 : inputText.length();
        for (int i = 0; i < pswdViews.size(); i++) {
            View v = pswdViews.get(i);
            if (i < len) {
                v.setVisibility(View.VISIBLE);
            } else {
                v.setVisibility(View.GONE);
            }
        }
    }

    private void showConfirmStep() {
        // inputText is reset by hand because the clear below happens while canCheckInput is false,
        // so the watcher does not mirror it.
        firstPswd = inputText;
        inputText = "";
        updateDots();
        hintText.setVisibility(View.VISIBLE);
        hintText.setText("请确认支付密码");
        errorHintText.setVisibility(View.GONE);
        fakeEdit.getText().clear();
    }

    private void checkConfirmation(String pswd2) {
        // A mismatch discards both entries, so the next six digits begin again as a first entry,
        // and the prompt is replaced by the error hint.
        if (!firstPswd.equals(pswd2)) {
            Logger.warn("SetPayPswd", "两次输入不一致");
            fakeEdit.getText().clear();
            firstPswd = inputText = null;
            updateDots();
            hintText.setVisibility(View.GONE);
            errorHintText.setVisibility(View.VISIBLE);
        } else {
            // A match is posted to handler2 with what 0, which calls submitPswd with the confirmed
            // password.
            handler2.sendMessage(handler2.obtainMessage(0, firstPswd));
        }
    }

    private Handler handler2 = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                String pswd = (String) msg.obj;
                submitPswd(pswd);
            } else if (msg.what == 1) {
                String pswd = (String) msg.obj;
                fetchPayToken(pswd);
            }
        }
    };

    private void submitPswd(String pswd) {
        showProgressDialog();
        // The request runs on the io scheduler and its result arrives on the main thread;
        // bindToLifecycle ties the subscription to this activity.
        ApiService.getInstance().api
                .setPayPswd(PasswordChangeRequest.create(ursId, ursToken, loginType, pswd))
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(this.<Response>bindToLifecycle())
                .subscribe(new Action1<Response>() {
                    @Override
                    public void call(Response response) {
                        closeProgressDialog();
                        // Set before finish can run, so finish does not report a failure; the
                        // pay_token from the response goes to PayManager as a success.
                        paySucceeded = true;
                        String token = (String) response.getAdditionalProperties("pay_token");
                        PayManager.getInstance().onTokenResult(true, token);
                        // The activity closes only once the success toast is dismissed.
                        ToastUtils.showSuccess(SetPayPswdActivity.this, "支付密码设置成功", new ToastUtils.DialogCallback() {
                            @Override
                            public void onDismiss() {
                                finish();
                            }
                        });
                    }
                }, new ActivityErrorReporter(this, true) {

                    @Override
                    public void onCode(int code) {
                        closeProgressDialog();
                        fakeEdit.getText().clear();
                        firstPswd = inputText = null;
                        updateDots();
                        hintText.setText("请设置支付密码");
                    }
                });
    }

    private void fetchPayToken(String pswd) {
        showProgressDialog();
        ApiService.getInstance().api
                .getPayToken(PasswordRequest.create(pswd))
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(this.<Response>bindToLifecycle())
                .subscribe(new Action1<Response>() {
                    @Override
                    public void call(Response response) {
                        closeProgressDialog();
                        String token = (String) response.getAdditionalProperties("pay_token");
                        finish();
                        PayManager.getInstance().onTokenResult(true, token);
                    }
                }, new ActivityErrorReporter(this, true) {

                    @Override
                    public void onCode(int code) {
                        closeProgressDialog();
                        fakeEdit.getText().clear();
                        firstPswd = inputText = null;
                        updateDots();
                    }
                });
    }

}
