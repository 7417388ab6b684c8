/*
 * Confirms a phone account's identity with an SMS code, with the number filled in and locked.
 * Requesting a code starts a countdown on the request button, and its start time is kept through
 * UrsErrors so that a recreated view resumes it. Confirm checks the code with verifySmsCode.
 * performLogin then opens SetPayPswdActivity with the URS id, token and login type and closes the
 * activity. finishedFlag keeps onDestroy from failing the pending payment on that path only.
 */
package com.netease.bluebox.account;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.netease.bluebox.R;
import com.netease.bluebox.data.Feature;
import com.netease.loginapi.expose.URSAPI;

import unnamed.AccountManager;
import unnamed.AccountLoginManager;
import unnamed.PayManager;
import unnamed.ToastUtils;
import unnamed.UrsErrors;
import unnamed.CommonUtils;

/**
 * 手机登录确认身份
 */
public class VerifyPhoneFragment extends BaseAccountFragment {

    @Override
    public String getPageName() {
        return "LoginPhoneFragment";
    }

    private EditText phoneEdit;
    private EditText smsCodeEdit;
    private View deleteView;
    private TextView requireSmsButton;
    private TextView confirmButton;
    private TextView helpText;

    private boolean finishedFlag = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.layout_login_phone, container, false);
        phoneEdit = (EditText) v.findViewById(R.id.login_phone_num);
        smsCodeEdit = (EditText) v.findViewById(R.id.login_sms_code);
        deleteView = v.findViewById(R.id.login_phone_delete);
        requireSmsButton = (TextView) v.findViewById(R.id.login_require_sms);
        confirmButton = (TextView) v.findViewById(R.id.login_btn);
        helpText = (TextView) v.findViewById(R.id.login_help_text);

        confirmButton.setText("确认");
        helpText.setText("登录遇到问题？");
        helpText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startMobileInit();
            }
        });

        String account = AccountManager.getCurrentUser().getAccount();
        phoneEdit.setText(account);
        phoneEdit.setEnabled(false);
        deleteView.setVisibility(View.INVISIBLE);

        smsCodeEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit runs the check in showLoading again, so confirm is enabled only for a
                // full-length code.
                showLoading();
            }
        });

        requireSmsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String phone = phoneEdit.getText().toString();
                if (phone.isEmpty()) {
                    ToastUtils.showError(getActivity(), "请输入手机号");
                } else {
                    // The send time is recorded first; getSmsCountdown, read here and in
                    // onCreateView, gives the seconds to count down.
                    UrsErrors.recordSmsTime();
                    startCountdown(UrsErrors.getSmsCountdown());
                    requestSmsCode(phone);
                }
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String phone = phoneEdit.getText().toString();
                String sms = smsCodeEdit.getText().toString();
                // An empty code only shows a toast; otherwise confirm stays disabled while the
                // code is checked.
                if (sms.isEmpty()) {
                    ToastUtils.showError(getActivity(), "请填写验证码");
                } else {
                    confirmButton.setEnabled(false);
                    verifySmsCode(phone, sms);
                }
            }
        });

        helpText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startMobileInit();
            }
        });

        // hideLoading resets the request button, then showLoading sets confirm from what the
        // fields hold now.
        hideLoading();
        showLoading();

        int left = UrsErrors.getSmsCountdown();
        // Resumes a countdown from an earlier request that has not yet run out.
        if (left > 0) {
            startCountdown(left);
        }

        CommonUtils.showSoftInput(smsCodeEdit);

        return v;
    }

    private void startCountdown(int seconds) {
        startCountdown(seconds, new CountdownCallback() {

            @Override
            public void onStart() {
                requireSmsButton.setEnabled(false);
            }

            @Override
            public void onTick(int leftSeconds) {
                // Example: with 42 seconds left the button reads 重试(42s).
                requireSmsButton.setText("重试(" + leftSeconds + "s)");
            }

            @Override
            public void onFinish() {
                requireSmsButton.setEnabled(true);
                requireSmsButton.setText("获取验证码");
                // Clears the stored time, so a later view does not resume a countdown that has
                // already ended.
                UrsErrors.clearSmsTime();
            }
        });
    }

    private void hideLoading() {
        requireSmsButton.setEnabled(true);
        requireSmsButton.setText("获取验证码");
    }

    private void showLoading() {
        // Despite its name, this only decides whether confirm is enabled; the phone number counts
        // as valid at 11 or more characters.
        boolean phoneOk = false;
        String phone = phoneEdit.getText().toString();
        if (!CommonUtils.isEmpty(phone)) {
            if (phone.length() >= 11) {
                phoneOk = true;
            }
        }

        String sms = smsCodeEdit.getText().toString();

        Feature feature = AccountLoginManager.getInstance().getFeature();
        // The required code length is the sms_num feature value, or 6 when there is no feature or
        // the value is zero or less. Example: with sms_num 4, code "1234" and an 11-digit number
        // enable confirm, while a 10-digit number does not.
        int length = feature == null ? 0 : (int) feature.getAdditionalProperty("sms_num");
        if (length <= 0) {
            length = 6;
        }

        if (CommonUtils.isEmpty(sms) || sms.length() < length || !phoneOk) {
            confirmButton.setEnabled(false);
        } else {
            confirmButton.setEnabled(true);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (!finishedFlag) {
            PayManager.getInstance().failPay();
        }
    }


    @Override
    protected boolean isBindMode() {
        return false;
    }

    @Override
    protected boolean shouldPersistTokens() {
        return false;
    }

    @Override
    protected void performLogin(String ursId, String ursToken, int loginType) {
        // Set before closing, so onDestroy treats this exit as a success.
        finishedFlag = true;
        SetPayPswdActivity.start(getActivity(), loginType, ursId, ursToken);
        finishActivitySafely();
    }

    @Override
    protected void onLoginSuccess() {

    }

    @Override
    protected void onLoginFailed() {

    }

    @Override
    protected void handleApiError(URSAPI api) {
        // Checks confirm again after a failed call and re-enables it when both fields are still
        // valid, so the user can retry.
        showLoading();
    }
}
