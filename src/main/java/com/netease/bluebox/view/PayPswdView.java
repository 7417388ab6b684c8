/*
 * Collects a six-character payment password through an EditText and shows one dot per entered
 * character. Each text change copies the text into pswd and refreshes the dots. Once six or more
 * characters are in, input is paused; 200 ms later the listener gets the password and input
 * resumes. clearInput empties the field and hides every dot.
 */
package com.netease.bluebox.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.netease.bluebox.R;

import java.util.ArrayList;
import java.util.List;

import unnamed.CommonUtils;
import unnamed.Logger;

/*
* Description: 输入密码以确认支付
*/
public class PayPswdView extends RelativeLayout {
    /**
     * Six dot views in entry order; dot i is visible once at least i + 1 characters have been
     * typed.
     */
    private List<View> dots = new ArrayList<View>();
    private View pswdGroup;
    private EditText fakeEdit;
    private OnPasswordInputListener inputListener;
    /**
     * False from a completed entry until the listener has run, so edits in that 200 ms change
     * neither pswd nor the dots.
     */
    private boolean acceptInput = true;

    public PayPswdView(Context context) {
        super(context);
        initView(context);
    }

    public PayPswdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public PayPswdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PayPswdView(Context context, AttributeSet attrs, int defStyleAttr,
                       int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context);
    }

    private void initView(Context context) {
        // Inflated without a parent and added as this layout's child at the end of initView.
        View root = inflate(context, R.layout.view_pay_pswd, null);
        pswdGroup = root.findViewById(R.id.set_pswd_edit_group);

        // dots
        dots.add(root.findViewById(R.id.set_pswd_edit_1));
        dots.add(root.findViewById(R.id.set_pswd_edit_2));
        dots.add(root.findViewById(R.id.set_pswd_edit_3));
        dots.add(root.findViewById(R.id.set_pswd_edit_4));
        dots.add(root.findViewById(R.id.set_pswd_edit_5));
        dots.add(root.findViewById(R.id.set_pswd_edit_6));

        // The field that receives the keystrokes; the dots mirror its length.
        fakeEdit = (EditText)root.findViewById(R.id.set_pswd_fake_edit);
        fakeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (acceptInput) {
                    Logger.log("SetPswd", "onTextChanged: length " + s.length());
                    pswd = s.toString();
                    refreshDots();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after onTextChanged has updated pswd; the snapshot keeps the delivered
                // password fixed even if the text changes before the delayed call.
                if (pswd.length() >= 6 && acceptInput) {
                    Logger.log("SetPswd", "afterTextChanged: length " + s.length());
                    acceptInput = false;
                    final String finalPswd = pswd;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (inputListener != null) {
                                inputListener.onPasswordComplete(finalPswd);
                            }
                            acceptInput = true;
                        }
                    }, 200);

                }
            }
        });

        // Returning false from onCreateActionMode means no copy or paste menu starts; the
        // insertion callback can only be set from API 23.
        fakeEdit.setCustomSelectionActionModeCallback(noActionCallback);
        if (Build.VERSION.SDK_INT >= 23) {
            fakeEdit.setCustomInsertionActionModeCallback(noActionCallback);
        }

        pswdGroup.setEnabled(false);
        CommonUtils.showKeyboard(fakeEdit);

        addView(root);
    }

    /**
     * Null until the first edit and after clearInput; refreshDots treats null as zero characters.
     */
    private String pswd;

    public interface OnPasswordInputListener {
        void onPasswordComplete(String pswd);
    }

    /**
     * Field initializers run after super() and before the constructor body calls initView, so this
     * callback and the handler already exist there.
     */
    private ActionMode.Callback noActionCallback = new ActionMode.Callback() {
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

    /**
     * 设置用户输入回调监听
     */
    public void setInputListener(OnPasswordInputListener listener) {
        inputListener = listener;
    }

    /**
     * 清空数据
     */
    public void clearInput() {
        // Clearing the text fires onTextChanged, which sets pswd to an empty string when input is
        // accepted; pswd is then set to null either way.
        fakeEdit.getText().clear();
        pswd = null;
        refreshDots();
    }

    private void refreshDots() {
        // More characters than dots simply shows all six.
        int count = pswd == null ? 0 : pswd.length();
        for (int i = 0; i < dots.size(); i++) {
            View view = dots.get(i);
            if (i < count) {
                view.setVisibility(VISIBLE);
            } else {
                view.setVisibility(GONE);
            }
        }
    }

    /**
     * Handles no messages; it only posts the delayed completion callback on the thread that built
     * the view.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };


}
