/*
 * Collects a team name and description, keeps the shared complete button in step with the fields,
 * and on submit validates both before asking the server whether the name is free. Both text
 * watchers call updateNextButton, and the description watcher also refreshes a
 * remaining-characters hint. Validation runs in a fixed order and stops at the first problem,
 * turning that field's hint red and focusing it with the keyboard shown. Once the name is
 * accepted, the fragment hides itself and adds the second step with the entered text as arguments.
 * It records that change on the back stack so back returns here.
 */
package com.netease.bluebox.team;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.netease.bluebox.R;
import com.netease.bluebox.activity.BaseActivity;
import com.netease.bluebox.api.ApiService;
import com.netease.bluebox.fragment.BaseFragment;
import com.netease.bluebox.team.bean.ResponseCheckTeamName;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import unnamed.SilentErrorReporter;
import unnamed.ToastUtils;

public class CreateTeamFragment1 extends BaseFragment {

    private EditText titleEdit;
    private EditText contentEdit;
    private TextView countHint;

    @Override
    public String getPageName() {
        return "CreateTeamFragment1";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_create_team_1, container, false);

        titleEdit = (EditText) layout.findViewById(R.id.title);
        contentEdit = (EditText) layout.findViewById(R.id.content);
        countHint = (TextView) layout.findViewById(R.id.count_hint_textview);

        titleEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit may enable or disable the shared button, so it is recomputed on every
                // change to either field.
                updateNextButton();
            }
        });

        contentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateNextButton();
                // Only the description has a length limit, so only its watcher refreshes the hint.
                updateCountHint();
            }
        });

        return layout;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Step two relabels the shared button, so when back reveals this hidden fragment the label
        // and colour are restored from the current field contents.
        if (!hidden) {
            // update state of 'next' button
            updateNextButton();
        }
    }

    private void updateNextButton() {
        String name = titleEdit.getText().toString();
        String desc = contentEdit.getText().toString();
        // Whitespace-only text counts as filled here; submit catches it after trimming.
        if (name.isEmpty() || desc.isEmpty()) {
            ((CreateTeamActivity) getActivity()).setCompleteButton("下一步", false);
        } else {
            ((CreateTeamActivity) getActivity()).setCompleteButton("下一步", true);
        }
    }

    /**
     * Three tiers on the untrimmed length: below 130 the hint is blank, 130 to 150 shows how many
     * characters remain, above 150 shows the excess. For 140 characters remain is 10, and the
     * coloured span starts right after the 4-character prefix and covers the two digits, positions
     * 4 to 6.
     */
    private void updateCountHint() {
        String desc = contentEdit.getText().toString();
        if (desc.length() < 130) {
            countHint.setText("");
        }
        else if (desc.length() <= 150) {
            int remain_count = 150 - desc.length();
            String text = "还可输入" + remain_count + "个字";
            Spannable textview_hint = new SpannableString(text);
            int textColor = getResources().getColor(R.color.new_color_5);
            ForegroundColorSpan span = new ForegroundColorSpan(textColor);
            int start = "还可输入".length();
            textview_hint.setSpan(span,
                    start, start + String.valueOf(remain_count).length(),
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            countHint.setText(textview_hint);
        }
        else {
            // For 153 characters remain is -3, so overflow is 3 and the red span covers that
            // single digit.
            int remain_count = 150 - desc.length();
            int overflow_count = -remain_count;
            String text = "超出字数" + overflow_count + "个字";
            Spannable textview_hint = new SpannableString(text);
            int textColor = getResources().getColor(R.color.red);
            ForegroundColorSpan span = new ForegroundColorSpan(textColor);
            int start = "超出字数".length();
            textview_hint.setSpan(span,
                    start, start + String.valueOf(overflow_count).length(),
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            countHint.setText(textview_hint);
        }
    }

    /**
     * True when either field holds any text, even spaces; the activity uses this to decide whether
     * leaving needs a confirmation dialog.
     */
    public boolean hasInput() {
        String name = titleEdit.getText().toString();
        String desc = contentEdit.getText().toString();
        return !(name.isEmpty() && desc.isEmpty());
    }

    /**
     * Checks in order: empty name, empty description, description over 150, then name or
     * description empty after trimming; only the first failing check is acted on. The length limit
     * is tested before trimming, so 151 characters that end in spaces are still rejected.
     */
    public void submit() {
        String name = titleEdit.getText().toString();
        String desc = contentEdit.getText().toString();
        if (name.isEmpty()) {
            titleEdit.setHint("小组名称为必填项");
            titleEdit.setHintTextColor(getResources().getColor(R.color.red));
            // open IME
            titleEdit.requestFocus();
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(titleEdit, 0);
        } else if (desc.isEmpty()) {
            contentEdit.setHint("简介为必填项");
            contentEdit.setHintTextColor(getResources().getColor(R.color.red));
            // open IME
            contentEdit.requestFocus();
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(contentEdit, 0);
        } else if (desc.length() > 150) {
            ToastUtils.showToast(getActivity(), "简介超出字数上限，请重新输入");
            // open IME
            contentEdit.requestFocus();
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(contentEdit, 0);
            // Places the cursor after the last character so the excess can be deleted straight
            // away.
            contentEdit.setSelection(desc.length());
        } else {
            // A name of three spaces passes the isEmpty check above but is empty here, so the
            // field is cleared to let the red hint show instead of the spaces.
            name = name.trim();
            desc = desc.trim();
            if (name.isEmpty()) {
                titleEdit.setText("");
                titleEdit.setHint("请输入有效的小组名称");
                titleEdit.setHintTextColor(getResources().getColor(R.color.red));
                // open IME
                titleEdit.requestFocus();
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(titleEdit, 0);
            } else if (desc.isEmpty()) {
                contentEdit.setText("");
                contentEdit.setHint("请输入有效的简介");
                contentEdit.setHintTextColor(getResources().getColor(R.color.red));
                // open IME
                contentEdit.requestFocus();
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(contentEdit, 0);
            } else {
                // Only the trimmed name is sent for the availability check.
                ApiService.getInstance().api.checkTeamName(name)
                        .subscribeOn(Schedulers.io()).unsubscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .compose(this.<ResponseCheckTeamName>bindToLifecycle())
                        .subscribe(new Action1<ResponseCheckTeamName>() {
                            @Override
                            public void call(ResponseCheckTeamName response) {
                                ((BaseActivity) getActivity()).closeLoadingView();
                                if (response.isAvailable()) {
                                    // AVAILABLE
                                    // goto fragment2

                                    CreateTeamFragment2 fragment2 = new CreateTeamFragment2();

                                    // The arguments are read back from the fields, so they carry
                                    // the untrimmed text rather than the trimmed values checked
                                    // above.
                                    String name = titleEdit.getText().toString();
                                    String desc = contentEdit.getText().toString();
                                    Bundle bundle = new Bundle();
                                    bundle.putString("name", name);
                                    bundle.putString("desc", desc);
                                    fragment2.setArguments(bundle);

                                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                                    // The first pair animates this push; the second pair is used
                                    // when back pops it.
                                    transaction.setCustomAnimations(R.anim.anim_right_in, R.anim.anim_right_out,
                                            R.anim.anim_fragment_in, R.anim.anim_fragment_out);
                                    // Hiding rather than replacing keeps this fragment's views and
                                    // typed text, so popping the back stack shows them unchanged
                                    // and onHiddenChanged refreshes the button.
                                    transaction.hide(CreateTeamFragment1.this).
                                            add(R.id.fragment_container, fragment2).
                                            addToBackStack(null).
                                            commit();
                                } else {
                                    // NOT AVAILABLE
                                    ToastUtils.showToast(getActivity(), "该小组名已被占用，请重新输入");
                                    // open IME
                                    titleEdit.requestFocus();
                                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.showSoftInput(titleEdit, 0);
                                    // Cursor goes to the end of the name so it can be edited at
                                    // once.
                                    titleEdit.setSelection(titleEdit.getText().length());
                                }
                            }
                        }, new SilentErrorReporter() {
                            @Override
                            public void onCode(int retCode) {
                                ((BaseActivity) getActivity()).closeLoadingView();
                                ToastUtils.showToast(getActivity(), "未知错误");
                            }
                        });

                ((BaseActivity) getActivity()).showLoadingView(null);

                // close IME
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is hidden only when the service is available.
                if (imm != null) {
                    imm.hideSoftInputFromWindow(contentEdit.getWindowToken(), 0);
                }
            }
        }
    }
}
