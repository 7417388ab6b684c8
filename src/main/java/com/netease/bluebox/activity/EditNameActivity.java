/*
 * Edits one field of the current user, either the nickname or the phone, chosen by the "type"
 * extra (0 or missing for the nickname, 1 for the phone). editType is set before super.onCreate,
 * and startTrace reports the screen as name or phone according to it. updateHint runs on every
 * text change and turns the save button on or off. saveName checks the input, puts it on a clone
 * of the current user and sends updateUserInfoRx. On success the result is stored and the screen
 * closes, and the caller redraws on request code 3.
 */
package com.netease.bluebox.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.netease.bluebox.AppContext;
import com.netease.bluebox.R;
import com.netease.bluebox.api.ApiService;
import com.netease.bluebox.data.User;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import unnamed.AccountManager;
import unnamed.ActivityErrorReporter;
import unnamed.CommonUtils;
import unnamed.EventTracker;
import unnamed.NameInputFilter;
import unnamed.VectorDrawableUtils;
import unnamed.ToastUtils;

public class EditNameActivity extends SecondaryBaseActivity {
    private EditText nameInput;
    private ImageView clearButton;
    private TextView introText;

    /**
     * These values match the "type" extra the caller sends; startTrace compares editType with the
     * literals 0 and 1, which equal them.
     */
    private static int TYPE_NAME = 0;
    private static int TYPE_PHONE = 1;

    private int editType = TYPE_NAME;

    @Override
    protected String getPageName() {
        return "EditName";
    }

    @Override
    protected void startTrace() {
        switch (editType) {
            case 0:
                EventTracker.getInstance().enterTypedScreen(getPageName(), "name", null);
                break;
            case 1:
                EventTracker.getInstance().enterTypedScreen(getPageName(), "phone", null);
                break;
            // Any other type value is traced as a plain screen with no subtype.
            default:
                EventTracker.getInstance().enterScreen(getPageName());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = this.getIntent();
        if (intent != null) {
            // Without the extra, the editor opens in nickname mode.
            editType = intent.getIntExtra("type", TYPE_NAME);
        }
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_name);
        // An unknown type leaves the title empty.
        String title = "";
        if (editType == TYPE_NAME) {
            title = "修改昵称";
        } else if (editType == TYPE_PHONE) {
            title = "修改手机";
        }
        initAppBar(R.id.edit_name_appbar,
                VectorDrawableUtils.getTintedVector(R.drawable.icon_72_goback, R.color.ColorIconSecondary),
                title, null, null, null, "保存");
        //back
        appBarIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        //save
        appBarTextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveName();
            }
        });

        clearButton = (ImageView) findViewById(R.id.edit_name_delete);
        clearButton.setVisibility(View.GONE);

        nameInput = (EditText) findViewById(R.id.edit_name);
        introText = (TextView) findViewById(R.id.edit_name_intro);


        nameInput.setTypeface(AppContext.getInstance().defaultTypeface);

        // When logged in, the field is prefilled and the cursor put at its end. The clear button
        // shown here is hidden again by the updateHint call at the end of onCreate if the value is
        // empty.
        if (AccountManager.isLoggedIn()) {
            if (editType == TYPE_NAME) {
                nameInput.setText(AccountManager.getCurrentUser().nickname);
            } else if (editType == TYPE_PHONE) {
                nameInput.setText(AccountManager.getCurrentUser().phone);
            }
            nameInput.setSelection(nameInput.length());
            clearButton.setVisibility(View.VISIBLE);
        }

        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString();
                updateHint(text);

            }
        });

        // Phone mode uses a phone keypad and a hint and hides the intro text. Nickname mode runs
        // every edit through NameInputFilter.
        if (editType == TYPE_PHONE) {
            nameInput.setInputType(InputType.TYPE_CLASS_PHONE);
            nameInput.setHint("手机号");
            introText.setVisibility(View.GONE);
        } else if (editType == TYPE_NAME) {
            nameInput.setFilters(new InputFilter[]{new NameInputFilter()});
        }

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires afterTextChanged, so updateHint also disables the save
                // button.
                nameInput.setText("");
                clearButton.setVisibility(View.GONE);
            }
        });
        updateHint(nameInput.getText().toString());
    }

    /**
     * The save button is enabled only for non-empty text. In nickname mode the length must also be
     * 1 to 10, or the button is disabled and the hint shows the limit in the strong colour. For
     * example, an 11-character name gives the limit hint and a disabled save. The length test uses
     * the literal 10, which equals NAME_MAX_LENGTH used in the message.
     */
    private void updateHint(String text) {
        if (CommonUtils.isEmpty(text)) {
            clearButton.setVisibility(View.GONE);
            appBarTextBtn.setEnabled(false);
        } else {
            clearButton.setVisibility(View.VISIBLE);
            appBarTextBtn.setEnabled(true);
        }

        if (editType == TYPE_NAME) {
            if (CommonUtils.isEmpty(text) || text.length() > 10) {
                String hintText = String.format(getResources().getString(R.string.edit_info_name_hint),
                        NAME_MAX_LENGTH);
                introText.setText(hintText);
                introText.setTextColor(getResources().getColor(R.color.ColorTextSuperStrong));
                appBarTextBtn.setEnabled(false);
            } else {
                String hintText = getResources().getString(R.string.edit_info_name_hint_ok);
                introText.setText(hintText);
                introText.setTextColor(getResources().getColor(R.color.ColorTextSub));
                appBarTextBtn.setEnabled(true);
            }
        }

    }

    /**
     * Nothing happens when logged out or when validateName fails. The loading view is shown only
     * after validation passes.
     */
    private void saveName() {
        if (AccountManager.isLoggedIn()) {
            if (validateName()) {
                String inputText = nameInput.getText().toString();
                User osUser = AccountManager.getCurrentUser().clone();
                showLoadingView(null);
                if (editType == TYPE_NAME) {
                    // Line breaks are removed after validateName checked the length, so the length
                    // limit applies to the raw text.
                    inputText = CommonUtils.stripLineBreaks(inputText);
                    osUser.nickname = inputText;
                    saveUser(osUser);
                } else if (editType == TYPE_PHONE) {
                    osUser.phone = inputText;
                    saveUser(osUser);
                }

            }
        }
    }

    /**
     * On success the loading view closes, the server's user becomes the current user and
     * onBackPressed returns to the caller. On error only the loading view closes, so the typed
     * text stays for another try.
     */
    private void saveUser(User user) {
        if (user != null) {
            ApiService.getInstance().api.updateUserInfoRx(user)
                    .subscribeOn(Schedulers.io())
                    .unsubscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .compose(bindToLifecycle())
                    .subscribe(new Action1<User>() {
                        @Override
                        public void call(User user) {
                            saveUser(user);
                        }

                        public void saveUser(User result) {
                            closeLoadingView();
                            AccountManager.setCurrentUser(result);
                            EditNameActivity.this.onBackPressed();
                        }
                    }, new ActivityErrorReporter(EditNameActivity.this) {
                        @Override
                        public void onCode(int code) {
                            closeLoadingView();
                        }
                    });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Shared by validateName and the hint format in updateHint.
     */
    private static int NAME_MAX_LENGTH = 10;

    /**
     * Always true in phone mode. In nickname mode the text fails when it is empty or longer than
     * 10, or when CommonUtils.isEmpty judges it empty after stripLineBreaks. For example, "\n\n"
     * has length 2 and passes the length check, but strips to empty and is rejected with a toast.
     */
    private boolean validateName() {
        String name = nameInput.getText().toString();
        if (editType == TYPE_NAME) {
            String msg = "";
            if (name == null || name.length() <= 0 || name.length() > NAME_MAX_LENGTH) {
                msg = String.format(getResources().getString(R.string.edit_info_name_length_content),
                        NAME_MAX_LENGTH);
            } else if (CommonUtils.isEmpty(CommonUtils.stripLineBreaks(name))) {
                msg = "昵称不可为纯空格";
            }
            if (msg.length() > 0) {
                ToastUtils.showToast(this, msg);
                return false;
            }
        }
        return true;
    }
}
