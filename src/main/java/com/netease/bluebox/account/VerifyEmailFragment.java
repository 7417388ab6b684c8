/*
 * Confirms an email account's identity by asking for its password, with the address filled in and
 * locked. Confirm sends the address and password through requestUrsLogin. When performLogin
 * receives the URS id, token and login type, it opens SetPayPswdActivity and closes the host
 * activity. finishedFlag records that hand-off, so onDestroy fails the pending payment in
 * PayManager on every other way out.
 */
package com.netease.bluebox.account;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.netease.bluebox.R;
import com.netease.loginapi.expose.URSAPI;

import unnamed.AccountManager;
import unnamed.PayManager;
import unnamed.CommonUtils;

/**
 * 邮箱登录
 */
public class VerifyEmailFragment extends BaseAccountFragment {

    @Override
    public String getPageName() {
        return "LoginEmailFragment";
    }

    private EditText emailEdit;
    private EditText pswdEdit;
    private View deleteView;
    private ImageView pswdShowIcon;
    private TextView confirmButton;

    private boolean finishedFlag = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.layout_login_email, container, false);
        emailEdit = (EditText) v.findViewById(R.id.login_email);
        pswdEdit = (EditText) v.findViewById(R.id.login_pswd);
        deleteView = v.findViewById(R.id.login_email_delete);
        pswdShowIcon = (ImageView) v.findViewById(R.id.login_pswd_show);
        confirmButton = (TextView) v.findViewById(R.id.login_btn);
        TextView helpText = (TextView) v.findViewById(R.id.login_help_text);

        confirmButton.setText("确认");
        helpText.setText("忘记密码？");

        // The current user's account is shown but cannot be edited, and its delete button is
        // hidden.
        String account = AccountManager.getCurrentUser().getAccount();
        emailEdit.setText(account);
        emailEdit.setEnabled(false);
        deleteView.setVisibility(View.INVISIBLE);

        pswdEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // After every edit the confirm button is checked again, and the visibility toggle
                // shows only while some password is typed.
                hideLoading();
                pswdShowIcon.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
            }
        });

        pswdShowIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only the exact hidden-password input type counts as hidden; any other type
                // switches back to hidden. After each switch the cursor is moved to the end of the
                // text.
                if (pswdEdit.getInputType() == (InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT)) {
                    pswdEdit.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
                    pswdShowIcon.setImageResource(R.drawable.icon_36_ignore);
                    if (pswdEdit.length() > 0) {
                        pswdEdit.setSelection(pswdEdit.length());
                    }
                } else {
                    pswdEdit.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                    pswdShowIcon.setImageResource(R.drawable.icon_36_unignore);
                    if (pswdEdit.length() > 0) {
                        pswdEdit.setSelection(pswdEdit.length());
                    }
                }
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String email = emailEdit.getText().toString();
                String pswd = pswdEdit.getText().toString();
                // Disabled while the login request runs; hideLoading, called on an API error or on
                // the next edit, re-enables it.
                confirmButton.setEnabled(false);
                requestUrsLogin(email, pswd);
            }
        });

        // Starts with confirm disabled, since the password field is empty.
        hideLoading();

        helpText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openSecurityPage();
            }
        });

        CommonUtils.showSoftInput(pswdEdit);

        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (!finishedFlag) {
            PayManager.getInstance().failPay();
        }
    }

    private void hideLoading() {
        // Despite its name, this only sets the confirm button: enabled for a non-empty password
        // and disabled for an empty one.
        if (pswdEdit.getText().toString().isEmpty()) {
            confirmButton.setEnabled(false);
        } else {
            confirmButton.setEnabled(true);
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
        // Set before the activity closes, so onDestroy does not report a failed payment.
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
        // Re-enables confirm after a failed call if a password is still typed, so the user can
        // retry.
        hideLoading();
    }
}
