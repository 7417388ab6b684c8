/*
 * Builds the phone-number and SMS-code login screen. Edits to the number refresh three things in
 * turn: a suggestion list of earlier numbers (hideLoading), the SMS request and clear buttons
 * (showLoading), and the login button (updateLoginButton); edits to the code refresh only the
 * login button. Requesting a code records the send time in UrsErrors and starts a countdown that
 * disables the request button, and a newly created view resumes any countdown still reported.
 * Login taps pass the number and code to the base class's verifySmsCode, and on success clearCache
 * makes onDestroy drop the cached number instead of saving it.
 */
package com.netease.bluebox.account;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.netease.bluebox.R;
import com.netease.bluebox.data.Feature;
import com.netease.loginapi.expose.URSAPI;

import java.util.List;

import unnamed.AccountLoginManager;
import unnamed.CommonUtils;
import unnamed.PrefCache;
import unnamed.TipAdapter;
import unnamed.ToastUtils;
import unnamed.UrsErrors;

public class LoginPhoneFragment extends BaseAccountFragment {
    private EditText phoneInput;
    private EditText smsCodeInput;
    private View clearPhoneButton;
    private TextView requireSmsButton;
    private TextView loginButton;
    private TextView helpText;
    /**
     * Set only by onLoginSuccess; onDestroy uses it to pick between removing and saving the cached
     * phone number.
     */
    private boolean clearCache = false;
    private ListView tipList;
    private TipAdapter tipAdapter;

    @Override
    public String getPageName() {
        return "LoginPhoneFragment";
    }

    @Override
    protected boolean isBindMode() {
        return false;
    }

    @Override
    protected boolean shouldPersistTokens() {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_login_phone, container, false);
        phoneInput = (EditText) rootView.findViewById(R.id.login_phone_num);
        smsCodeInput = (EditText) rootView.findViewById(R.id.login_sms_code);
        clearPhoneButton = rootView.findViewById(R.id.login_phone_delete);
        requireSmsButton = (TextView) rootView.findViewById(R.id.login_require_sms);
        loginButton = (TextView) rootView.findViewById(R.id.login_btn);
        helpText = (TextView) rootView.findViewById(R.id.login_help_text);
        tipList = (ListView) rootView.findViewById(R.id.login_tiplist);

        loginButton.setText("登录");
        helpText.setText("登录遇到问题？");
        helpText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startMobileInit();
            }
        });
        // The cached number is set before the watchers exist, so the explicit updateLoginButton
        // and showLoading calls later set the initial state, and no suggestion list opens for it.
        String phoneCache = PrefCache.getAppString("login_phone_cache");
        if (!CommonUtils.isEmpty(phoneCache)) {
            phoneInput.setText(phoneCache);
            phoneInput.setSelection(phoneCache.length());
        }
        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The suggestion list is rebuilt for the new text first, then the SMS and clear
                // buttons, then the login button.
                hideLoading();
                showLoading();
                updateLoginButton();
            }
        });
        smsCodeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updateLoginButton();
            }
        });
        clearPhoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // clear() fires the phone watcher as well; the direct calls after it repeat its
                // button updates.
                phoneInput.getText().clear();
                showLoading();
                updateLoginButton();
                CommonUtils.showKeyboard(phoneInput);
            }
        });
        requireSmsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String account = phoneInput.getText().toString();
                // Only an empty number is refused here; showLoading enables the button itself once
                // the number has 11 or more characters.
                if (account.isEmpty()) {
                    ToastUtils.showToast(getActivity(), "请输入手机号");
                } else {
                    // The send time is recorded before the countdown starts, so getSmsCountdown
                    // reads from the new record and a later onCreateView can resume it.
                    UrsErrors.recordSmsTime();
                    startSmsCountdown(UrsErrors.getSmsCountdown());
                    requestSmsCode(account);
                }
            }
        });
        helpText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startMobileInit();
            }
        });
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (tipList.getVisibility() == View.VISIBLE) {
                    tipList.setVisibility(View.GONE);
                }
                // The touch is consumed after hiding the list.
                return true;
            }
        });
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String account = phoneInput.getText().toString();
                String smsCode = smsCodeInput.getText().toString();
                // The number enters the suggestion history on every tap, before the empty checks
                // below.
                UrsErrors.addLoginHistory(account);
                if (account.isEmpty()) {
                    ToastUtils.showToast(getActivity(), "请输入手机号");
                } else if (smsCode.isEmpty()) {
                    ToastUtils.showToast(getActivity(), "请填写验证码");
                } else {
                    // Disabled while the code is verified; handleApiError and onLoginFailed
                    // re-enable it through updateLoginButton if the inputs still qualify.
                    loginButton.setEnabled(false);
                    verifySmsCode(account, smsCode);
                }
            }
        });
        updateLoginButton();
        showLoading();
        // Resumes a countdown left from an earlier request when UrsErrors still reports seconds
        // remaining.
        int countdown = UrsErrors.getSmsCountdown();
        if (countdown > 0) {
            startSmsCountdown(countdown);
        }
        tipAdapter = new TipAdapter(getActivity());
        tipList.setAdapter(tipAdapter);
        tipList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                String text = tipAdapter.textAt(position);
                phoneInput.setText(text);
                CommonUtils.showKeyboard(smsCodeInput);
                // Hidden after setText because setText runs the phone watcher, whose hideLoading
                // can show the list again.
                tipList.setVisibility(View.GONE);
            }
        });
        return rootView;
    }

    /**
     * Drives the request button through startCountdown: it is disabled at start, its label shows
     * the seconds left on each tick, and at the end it is re-enabled with its default label and
     * the recorded send time is cleared.
     */
    private void startSmsCountdown(int countdown) {
        startCountdown(countdown, new CountdownCallback() {
            @Override
            public void onStart() {
                requireSmsButton.setEnabled(false);
            }

            @Override
            public void onTick(int untilFinished) {
                requireSmsButton.setText("重试(" + untilFinished + "s)");
            }

            @Override
            public void onFinish() {
                requireSmsButton.setEnabled(true);
                requireSmsButton.setText("获取验证码");
                UrsErrors.clearSmsTime();
            }
        });
    }

    /**
     * Shows earlier numbers matching the typed text as a list placed under the phone input, or
     * hides the list when there are none.
     */
    private void hideLoading() {
        String phone = phoneInput.getText().toString();
        List<String> history = UrsErrors.getLoginHistory(0, phone);
        if (history.size() > 0) {
            tipList.setVisibility(View.VISIBLE);
            tipAdapter.setItems(history, phone);
            EditText view = phoneInput;
            int[] location = new int[2];
            int[] viewLocation = new int[2];
            view.getLocationInWindow(location);
            ((View) tipList.getParent()).getLocationInWindow(viewLocation);

            // place the tip list right below the input, showing at most three rows
            RelativeLayout.LayoutParams params = ((RelativeLayout.LayoutParams) tipList.getLayoutParams());
            params.leftMargin = location[0];
            params.width = view.getMeasuredWidth();
            // The height fits at most three rows: two matches give 50*2+2+2-1 = 103 dp, and four
            // or more are capped at 154 dp.
            int size = history.size() > 3 ? 3 : history.size();
            params.height = CommonUtils.dpToPxDefault(50 * size + 2 + size - 1);
            // The input's window y minus the list parent's window y, plus the input's height, puts
            // the list's top at the input's bottom in the parent's coordinates.
            params.topMargin = location[1] - viewLocation[1] + view.getMeasuredHeight();
        } else {
            tipList.setVisibility(View.GONE);
        }
    }

    /**
     * The request button is enabled for any number of 11 or more characters (11 digits yes, 10 no)
     * and its label is reset; the clear button shows only for a non-empty number.
     */
    private void showLoading() {
        String phone = phoneInput.getText().toString();
        boolean enable = !CommonUtils.isEmpty(phone) && phone.length() >= 11;
        requireSmsButton.setEnabled(enable);
        requireSmsButton.setText("获取验证码");
        clearPhoneButton.setVisibility(CommonUtils.isEmpty(phone) ? View.GONE : View.VISIBLE);
    }

    /**
     * Enables login only when the number has at least 11 characters and the code reaches the
     * configured length.
     */
    private void updateLoginButton() {
        String account = phoneInput.getText().toString();
        boolean phone = !CommonUtils.isEmpty(account) && account.length() >= 11;
        String smsCode = smsCodeInput.getText().toString();

        // required SMS code length, 6 unless the feature config says otherwise
        Feature feature = AccountLoginManager.getInstance().getFeature();
        // With no feature config the length is 0, and any value of 0 or less falls back to 6; with
        // sms_num set to 4, an 11-digit number and the code 1234 enable the button.
        int codeLength = feature == null ? 0 : (int) feature.getAdditionalProperty("sms_num");
        if (codeLength <= 0) {
            codeLength = 6;
        }
        if (!CommonUtils.isEmpty(smsCode) && smsCode.length() >= codeLength && phone) {
            loginButton.setEnabled(true);
        } else {
            loginButton.setEnabled(false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A successful login removes the cached number; any other exit saves the field's current
        // text, empty included.
        if (clearCache) {
            PrefCache.removeApp("login_phone_cache");
        } else {
            PrefCache.putAppString("login_phone_cache", phoneInput.getText().toString());
        }
    }

    @Override
    protected void performLogin(String id, String pswd, int type) {
        // Forwards unchanged to the base class's requestLogin.
        requestLogin(id, pswd, type);
    }

    @Override
    protected void handleApiError(URSAPI instance) {
        // Recomputes the login button so it leaves the disabled state set on tap when the inputs
        // are still valid.
        updateLoginButton();
    }

    @Override
    protected void onLoginSuccess() {
        // Set before finishing so onDestroy removes the cached number.
        clearCache = true;
        finishActivitySafely();
    }

    @Override
    protected void onLoginFailed() {
        updateLoginButton();
    }
}
