/*
 * Edits the signed-in user's intro text and saves it to the server. start passes the current intro
 * as extra "desc" and launches for a result, and onCreate puts that text in the editor. A text
 * watcher keeps the save button and a near-limit counter in step with each edit. Saving rejects
 * empty, over-175-character and whitespace-only input. It then sends a cloned current user
 * carrying the trimmed intro, stores the returned user in AccountManager and leaves the screen. On
 * error it only closes the loading view.
 */
package com.netease.bluebox.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.netease.bluebox.R;
import com.netease.bluebox.api.ApiService;
import com.netease.bluebox.data.User;
import com.netease.ypw.android.business.activity.SecondaryBaseActivity;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import unnamed.AccountManager;
import unnamed.ActivityErrorReporter;
import unnamed.VectorDrawableUtils;
import unnamed.ToastUtils;

public class EditMyIntroActivity extends SecondaryBaseActivity {
	private String originalIntro;
	private EditText contentEdit;
	private TextView countHint;

	/**
	 * The caller gets the outcome in its onActivityResult under requestCode, and desc becomes the
	 * starting text.
	 */
	public static void start(Activity activity, int requestCode, String desc) {
		Intent i = new Intent(activity, EditMyIntroActivity.class);
		i.putExtra("desc", desc);
		activity.startActivityForResult(i, requestCode);
	}

	@Override
	public String getScreenName() {
		return "EditTeamDescActivity";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The window flags are changed before super.onCreate and setContentView, so the screen is
		// created out of fullscreen.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);

		// Relies on the extras written by start. setSelection below also needs a non-null value
		// here.
		originalIntro = getIntent().getExtras().getString("desc");

		setContentView(R.layout.activity_edit_team_desc);

		// The last argument labels the app bar text button, which acts as save below.
		initAppBar(R.id.appbar, VectorDrawableUtils.getTintedVector(R.drawable.icon_72_goback, R.color.ColorIconSecondary), "签名", null, null, null, "保存");
		appBarIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		appBarTextBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSaveClicked();
			}
		});

		contentEdit = (EditText) findViewById(R.id.content);
		contentEdit.setHint("好好介绍一下自己吧~让更多人认识你");
		countHint = (TextView) findViewById(R.id.count_hint_textview);
		contentEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				updateConfirmButton(s.toString());
				updateCountHint();
			}
		});
		// The watcher is attached first, so setting the text runs afterTextChanged once and the
		// button and counter are correct from the start. The cursor is then moved to the end.
		contentEdit.setText(originalIntro);
		contentEdit.setSelection(originalIntro.length());
	}

	/**
	 * The button is touched only when its enabled state flips, so the color changes once per
	 * transition. The check uses the untrimmed text, so spaces alone still enable saving;
	 * onSaveClicked handles that case.
	 */
	private void updateConfirmButton(String s) {
		boolean shouldEnable = !TextUtils.isEmpty(s);
		if (appBarTextBtn.isEnabled() != shouldEnable) {
			appBarTextBtn.setEnabled(shouldEnable);
			if (shouldEnable) {
				appBarTextBtn.setTextColor(getResources().getColor(R.color.new_color_5));
			}else {
				appBarTextBtn.setTextColor(getResources().getColor(R.color.ColorButtonTextSub));
			}
		}
	}

	/**
	 * There are three bands by length. Below 155 there is no hint. From 155 to 175 it shows how
	 * many remain, so 160 characters gives 15. Above 175 it shows the overflow, so 180 gives 5.
	 */
	private void updateCountHint() {
		final int MAX = 175;
		// the hint only appears once the text gets close to the limit
		final int WARNING = 155;
		String inputText = contentEdit.getText().toString();
		if (inputText.length() < WARNING) {
			countHint.setText("");
		} else if (inputText.length() <= MAX) {
			int num = MAX - inputText.length();
			String hint = "还可输入" + num + "个字";
			SpannableString spannableString = new SpannableString(hint);
			int color = getResources().getColor(R.color.new_color_5);
			ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(color);
			// Only the number is colored. The span starts right after the fixed prefix and covers
			// as many characters as num has digits, for example two for 15.
			int startIndex = "还可输入".length();

			spannableString.setSpan(foregroundColorSpan, startIndex, startIndex + String.valueOf(num).length(), SpannableStringBuilder.SPAN_INCLUSIVE_INCLUSIVE);

			countHint.setText(spannableString);
		} else {
			int num = inputText.length() - MAX;
			String hint = "超出字数" + num + "个字";
			SpannableString spannableString = new SpannableString(hint);
			int color = getResources().getColor(R.color.red);
			ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(color);
			int startIndex = "超出字数".length();
			spannableString.setSpan(foregroundColorSpan, startIndex, startIndex + String.valueOf(num).length(), SpannableStringBuilder.SPAN_INCLUSIVE_INCLUSIVE);

			countHint.setText(spannableString);
		}
	}

	/**
	 * The length checks use the untrimmed input, so surrounding spaces count toward 175 even
	 * though the trimmed text is what gets sent.
	 */
	private void onSaveClicked() {
		String inputStr = contentEdit.getText().toString();
		String trimedStr;
		if (inputStr.isEmpty()) {
			contentEdit.setHint("简介为必填项");
			contentEdit.requestFocus();
			((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(contentEdit, 0);
			return;
		} else if (inputStr.length() > 175) {
			ToastUtils.showError(this, "简介超出字数上限，请重新输入");
			contentEdit.requestFocus();
			((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(contentEdit, 0);
			contentEdit.setSelection(inputStr.length());
			return;
		} else {
			trimedStr = inputStr.trim();
			if (trimedStr.isEmpty()) {
				// The field is cleared so the new hint becomes visible.
				contentEdit.setText("");
				contentEdit.setHint("请输入有效的签名");
				contentEdit.requestFocus();
				((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(contentEdit, 0);
				return;
			} else if (originalIntro != null && originalIntro.equals(trimedStr)) {
				onBackPressed();
			}
		}

		showLoadingView(null);
		User user = AccountManager.getCurrentUser();
		// Only the copy carries the new intro. The account's user is replaced only on success, and
		// then with the object the server returns.
		user = user.clone();
		user.intro = trimedStr;
		// The request runs on io threads and delivers on the main thread. bindToLifecycle ties the
		// subscription to this activity's lifecycle.
		ApiService.getInstance().api.updateUserInfoRx(user)
				.subscribeOn(Schedulers.io())
				.unsubscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.compose(this.<User>bindToLifecycle())
				.subscribe(new Action1<User>() {
					@Override
					public void call(User u) {
						closeLoadingView();
						AccountManager.setCurrentUser(u);
						onBackPressed();
					}
				}, new ActivityErrorReporter(this) {
					@Override
					public void onCode(int code) {
						// The reporter's own error handling runs first, then the loading view is
						// dismissed and the screen stays open for another try.
						super.onCode(code);
						closeLoadingView();
					}
				});
		// The keyboard is hidden as soon as the request is started, without waiting for its
		// result.
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(contentEdit.getWindowToken(), 0);
		}
	}

}
