/*
 * Builds the email-and-password login screen and keeps its controls in step with what the user
 * types. Each edit to either field reruns showLoading, which enables the login button only for a
 * valid email plus a non-empty password, and shows the clear button only when the email is
 * non-empty. Edits to the email also run hideLoading, which fills a list of earlier accounts
 * matching the typed text and places it under the field. A login tap hands the credentials to the
 * base class, whose callbacks either refresh the button state or, on success, set clearCache so
 * onDestroy drops the cached email instead of saving it.
 */
package com.netease.bluebox.account;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.netease.bluebox.AppContext;
import com.netease.bluebox.R;
import com.netease.loginapi.expose.URSAPI;

import java.util.List;

import unnamed.AccountLoginManager;
import unnamed.CommonUtils;
import unnamed.PrefCache;
import unnamed.TipAdapter;
import unnamed.UrsErrors;

public class LoginEmailFragment extends BaseAccountFragment {
    private EditText emailInput;
    private EditText passwordInput;
    private View clearEmailButton;
    private ImageView showPasswordButton;
    private TextView loginButton;
    /**
     * Set only by onLoginSuccess; onDestroy reads it to choose between caching the typed email for
     * next time and removing the cached one.
     */
    private boolean clearCache = false;
    private ListView tipList;
    private TipAdapter tipAdapter;

    @Override
    public String getPageName() {
        return "LoginEmailFragment";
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
        View rootView = inflater.inflate(R.layout.fragment_login_email, container, false);
        emailInput = ((EditText) rootView.findViewById(R.id.login_email));
        passwordInput = ((EditText) rootView.findViewById(R.id.login_pswd));
        clearEmailButton = rootView.findViewById(R.id.login_email_delete);
        showPasswordButton = ((ImageView) rootView.findViewById(R.id.login_pswd_show));
        loginButton = ((TextView) rootView.findViewById(R.id.login_btn));
        tipList = ((ListView) rootView.findViewById(R.id.login_tiplist));
        TextView helpText = ((TextView) rootView.findViewById(R.id.login_help_text));
        View layoutView = rootView.findViewById(R.id.layout);

        emailInput.setTypeface(AppContext.getInstance().defaultTypeface);
        loginButton.setText("登录");
        helpText.setText("忘记密码？");

        clearEmailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emailInput.getText().clear();
                CommonUtils.showKeyboard(emailInput);
                showLoading();
            }
        });
        // The cached text is set before any watcher is attached, so it triggers neither
        // showLoading nor hideLoading; the explicit showLoading call further down sets the initial
        // button state, and no suggestion list opens for it.
        String emailCache = PrefCache.getAppString("login_email_cache");
        if (!CommonUtils.isEmpty(emailCache)) {
            emailInput.setText(emailCache);
            emailInput.setSelection(emailCache.length());
        } else {
            // Nothing cached: the clear button starts hidden, which is what showLoading would
            // decide for an empty field.
            clearEmailButton.setVisibility(View.GONE);
        }
        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Recomputes the login button on each password edit; the eye button appears only
                // while the field has text.
                showLoading();
                showPasswordButton.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
            }
        });
        showPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The check below matches only the exact masked class-plus-variation value, so any
                // other input type, the visible one included, falls to the masking branch.
                int cursor;
                // toggle between hidden and visible password input
                if (passwordInput.getInputType() == (InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT)) {
                    passwordInput.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
                    showPasswordButton.setImageResource(R.drawable.icon_36_ignore);
                    // Changing the input type can move the cursor, so it is put back at the end of
                    // the text; this is skipped for an empty field.
                    cursor = passwordInput.length();
                    if (cursor > 0) {
                        passwordInput.setSelection(cursor);
                    }
                } else {
                    passwordInput.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                    showPasswordButton.setImageResource(R.drawable.icon_36_unignore);
                    cursor = passwordInput.length();
                    if (cursor > 0) {
                        passwordInput.setSelection(cursor);
                    }
                }
            }
        });
        emailInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // hideLoading first refreshes the suggestion list for the new text, then
                // showLoading updates the login and clear buttons.
                hideLoading();
                showLoading();
            }
        });
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = emailInput.getText().toString();
                String password = passwordInput.getText().toString();
                // Disabled before the request so repeat taps cannot start a second login; it is
                // re-enabled when showLoading runs again, as handleApiError and onLoginFailed do.
                loginButton.setEnabled(false);
                requestUrsLogin(email, password);
                // The email joins the suggestion history as soon as the request is made, before
                // any result is known.
                UrsErrors.addLoginHistory(email);
            }
        });
        showLoading();
        helpText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The recovery address from the login manager is opened through a plain view
                // intent, so any app that handles that address can show it.
                String url = AccountLoginManager.getInstance().getFindPasswordUrl();
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setData(Uri.parse(url));
                startActivity(intent);
            }
        });
        tipAdapter = new TipAdapter(getActivity());
        tipList.setAdapter(tipAdapter);
        tipList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                String text = tipAdapter.textAt(position);
                emailInput.setText(text);
                CommonUtils.showKeyboard(passwordInput);
                // Hidden after setText because setText fires the email watcher, whose hideLoading
                // may have just made the list visible again.
                tipList.setVisibility(View.GONE);
            }
        });
        layoutView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (tipList.getVisibility() == View.VISIBLE) {
                    tipList.setVisibility(View.GONE);
                }
                // Returning true consumes the touch on the layout after closing the list.
                return true;
            }
        });
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // After a successful login the cached email is removed; otherwise whatever is in the
        // field, even an empty string, is saved for the next visit.
        if (clearCache) {
            PrefCache.removeApp("login_email_cache");
        } else {
            PrefCache.putAppString("login_email_cache", emailInput.getText().toString());
        }
    }

    /**
     * Looks up earlier logins matching the typed email and, when any exist, shows them as a list
     * laid over the form under the input; with no matches the list is hidden.
     */
    private void hideLoading() {
        String email =  emailInput.getText().toString();
        List<String> history = UrsErrors.getLoginHistory(1, email);
        if (history.size() > 0) {
            tipList.setVisibility(View.VISIBLE);
            tipAdapter.setItems(history, email);
            EditText view = emailInput;
            int[] location = new int[2];
            int[] viewLocation = new int[2];
            view.getLocationInWindow(location);
            ((View) tipList.getParent()).getLocationInWindow(viewLocation);

            // place the tip list right below the input, showing at most three rows
            RelativeLayout.LayoutParams params = ((RelativeLayout.LayoutParams) tipList.getLayoutParams());
            params.leftMargin = location[0];
            params.width = view.getMeasuredWidth();
            // At most three rows set the height: five matches give size 3 and 50*3+2+3-1 = 154 dp,
            // while a single match gives 52 dp.
            int size = history.size() > 3 ? 3 : history.size();
            params.height = CommonUtils.dpToPxDefault(50 * size + 2 + size - 1);
            // The input's window y minus the list parent's window y converts to the parent's
            // coordinates, and adding the input's height puts the list's top at the input's bottom
            // edge, e.g. 300 - 100 + 48 = 248 px.
            params.topMargin = location[1] - viewLocation[1] + view.getMeasuredHeight();
        } else {
            tipList.setVisibility(View.GONE);
        }
    }

    /**
     * Enables the login button only when the email passes CommonUtils.isEmail and the password is
     * non-empty, and shows the clear button only for a non-empty email; the variable named phone
     * holds the email text.
     */
    private void showLoading() {
        String phone = emailInput.getText().toString();
        String pswd = passwordInput.getText().toString();
        if (CommonUtils.isEmail(phone) && !CommonUtils.isEmpty(pswd)) {
            loginButton.setEnabled(true);
        } else {
            loginButton.setEnabled(false);
        }
        clearEmailButton.setVisibility(CommonUtils.isEmpty(phone) ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void performLogin(String id, String password, int second) {
        requestLogin(id, password, second);
    }

    @Override
    protected void handleApiError(URSAPI instance) {
        // An API error just re-evaluates the inputs, which re-enables the login button disabled on
        // tap if they are still valid.
        showLoading();
    }

    @Override
    protected void onLoginSuccess() {
        // Set before finishing so onDestroy removes the cached email rather than saving it.
        clearCache = true;
        finishActivitySafely();
    }

    @Override
    protected void onLoginFailed() {
        showLoading();
    }
}
