/*
 * Shows one popup dialog chosen by the integer "type" intent extra, once after the first layout
 * and again whenever a new intent reaches the running activity. Types 1, 2 and 6 show a message,
 * error or content dialog that closes the activity when dismissed. Types 3, 4 and 5 drive the app
 * update flow through the AppUpdateInfo singleton: a retry prompt after an error, the update
 * prompt, or starting the download or install. Type -1 shows the download progress dialog. While
 * that dialog is up, the activity is stored as AppUpdateInfo's progressActivity, and
 * dismissProgress clears it. restartOnDismiss is set only by showUpdateDialog and makes the two
 * shared update listeners open TopActivity before finishing.
 */
package com.netease.bluebox.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.netease.bluebox.AppContext;
import com.netease.bluebox.R;
import com.netease.bluebox.view.KzTextView;

import unnamed.DialogHelper;
import unnamed.GameDownloadManager;
import unnamed.AppUpdateInfo;
import unnamed.CommonUtils;
import unnamed.DownloadProgressDialog;
import unnamed.ToastUtils;

/**
 * 弹出的无任何back——button的窗口
 */
public class PopupActivity extends BaseActivity {

	private DownloadProgressDialog downloadProgressDialog;

	/**
	 * Selects the branch in dispatchType; -1 is also the value read when the intent carries no
	 * "type" extra.
	 */
	int popupType = -1;
	private android.app.AlertDialog dialog;
	/**
	 * When true, non-forced exits from the update listeners start TopActivity before finishing;
	 * showUpdateDialog sets it and type 3 clears it.
	 */
	private boolean restartOnDismiss = false;
	/**
	 * Cleared by showUpdateDialog when the package needs no download, so "later" does not start a
	 * background download of a package that is already there.
	 */
	public boolean allowDismissUpdate = true;

	@Override
	protected String getPageName() {
		return "Popup";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		overridePendingTransition(-1, -1);
		traceEnabled = false;
		super.onCreate(savedInstanceState);
		
		// A missing extra yields -1, so an intent without "type" ends in the progress dialog
		// branch.
		popupType = getIntent().getIntExtra("type", -1);
		
		View view = View.inflate(this, R.layout.activity_popupwindow, null);
		
		// Only type 4, the update prompt, gets the start screen drawable as its background.
		if (popupType == 4) {
			view.setBackgroundResource(R.drawable.default_start);
		}
		
		setContentView(view);
		
		// 布局完成后再按类型弹出，只处理一次
		final View targetView = findViewById(R.id.view);
		targetView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
			@Override
			public void onGlobalLayout() {
				// Removing the listener inside its own callback limits this path to one dispatch;
				// later dispatches come only from onNewIntent.
				dispatchType();
				targetView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
		});
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent lets dispatchType and mainIntent read the new extras;
		// otherwise the old type, content and redirect_url would be used again.
		setIntent(intent);			
		popupType = getIntent().getIntExtra("type", -1);
		dispatchType();
	}
	
	private void dispatchType() {
		final AppUpdateInfo appUpdate = AppUpdateInfo.getInstance();
		
		// Any value not matched below shows nothing and leaves the activity open.
		switch(popupType) {
		case 1:
			String content = getIntent().getStringExtra("content");
			
			ToastUtils.showMessage(this, content, new ToastUtils.DialogCallback() {
				@Override
				public void onDismiss() {
					PopupActivity.this.onBackPressed();
				}
			});
			break;
		case 2:
			String error = getIntent().getStringExtra("content");
			
			ToastUtils.showError(this, error, new ToastUtils.DialogCallback() {
				@Override
				public void onDismiss() {
					PopupActivity.this.onBackPressed();
				}
			});
			break;
		case 3: {
			// A failed update first closes any progress dialog, then offers retry. Clearing
			// restartOnDismiss means "later" here finishes without opening TopActivity.
			dismissProgress();
			String title = appUpdate.forceUpdate ? "重要更新出错了" : "更新出错了";
			String negativeBtnText = appUpdate.forceUpdate ? "退出" : "以后更新";
			
			restartOnDismiss = false;
			DialogHelper.showTwoButtonDialog(this, title, "重试", updateClickListener, negativeBtnText, laterClickListener, false);
		}
			break;
	 	case 4:
			showUpdateDialog();
			break;
		case 5:
			// Example: a forced update that still needs downloading keeps the activity open behind
			// the progress dialog; a non-forced one shows a toast and then finishes; a package
			// that is already there is installed and the activity finishes.
			if (appUpdate.needsDownload()) {
				appUpdate.startDownload(false);
				if (appUpdate.forceUpdate) {
					showProgress();
				}
				else {
					// 提示一下下载包已开始下载
					ToastUtils.showMessage(this, "开始下载", new ToastUtils.DialogCallback() {
						@Override
						public void onDismiss() {
							// The guard keeps a toast dismissed during finishing from starting
							// TopActivity or calling finish a second time.
							if (!isFinishing()) {
								if (restartOnDismiss) {
									openMainActivity();
								}
								finish();
							}
						}
					});
				}
			} else {
				appUpdate.installUpdate();
				finish();
			}
			break;
		case 6:
			String prompt = getIntent().getStringExtra("content");
			
			showContentDialog(prompt);
			break;
		case -1:{
			showProgress();
			break;
		}
		}
	}
	
	private void showContentDialog(String content) {
		DialogHelper.showMessageDialog(content, this, new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				finish();
				overridePendingTransition(-1, -1);
			}
		});
	}

	/**
	 * Positive button of both update dialogs; after closing the update dialog it follows the same
	 * download, progress or install steps as type 5.
	 */
	android.view.View.OnClickListener updateClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
				dialog = null;
			}
		
			AppUpdateInfo appUpdate = AppUpdateInfo.getInstance();

			if (appUpdate.needsDownload()) {
				appUpdate.startDownload(false);
				
				if (appUpdate.forceUpdate) {
					showProgress();
				}
				else {				
					// 提示一下下载包已开始下载
					ToastUtils.showMessage(PopupActivity.this, "开始下载", new ToastUtils.DialogCallback() {
						@Override
						public void onDismiss() {
							if (!isFinishing()) {
								if (restartOnDismiss) {
									openMainActivity();
								}
								finish();
							}
						}
					});
				}
			} else {
				appUpdate.installUpdate();
				finish();
			}
		}
	};

	/**
	 * Negative button of both update dialogs. A forced update simply finishes, which exits.
	 * Otherwise a background download (startDownload(true)) starts only when GameDownloadManager
	 * holds no update task and allowDismissUpdate is still true.
	 */
	android.view.View.OnClickListener laterClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
				dialog = null;
			}
			
			AppUpdateInfo appUpdate = AppUpdateInfo.getInstance();
			
			if (appUpdate.forceUpdate) {
				finish();
			}
			else {
				if (GameDownloadManager.getInstance().appUpdateTask == null && allowDismissUpdate) {
					appUpdate.startDownload(true);
				}
				if (restartOnDismiss) {
					openMainActivity();
				}
				finish();
			}
		}

	};
	
	public void showUpdateDialog() {
		AppUpdateInfo appUpdate = AppUpdateInfo.getInstance();
		// With no new version there is nothing to offer, so the user goes straight to TopActivity.
		if (!appUpdate.hasNewVersion()) {
			startActivity(mainIntent());
			finish();
		}
		else {
			android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
					this);
			LayoutInflater inflater = LayoutInflater.from(this);
			View dialogView = inflater.inflate(R.layout.dialog_update, null);
			builder.setView(dialogView);
			builder.setCancelable(false);
			
			Button positiveButton = (Button) dialogView.findViewById(R.id.dialog_positive_btn);
			positiveButton.setTypeface(AppContext.getInstance().defaultTypeface);
			Button negativeButton = (Button) dialogView.findViewById(R.id.dialog_negtive_btn);
			negativeButton.setTypeface(AppContext.getInstance().defaultTypeface);
			
			KzTextView titleTextView = (KzTextView) dialogView.findViewById(R.id.dialog_title);
			TextView textView = (TextView) dialogView.findViewById(R.id.dialog_content);
			textView.setTypeface(AppContext.getInstance().defaultTypeface);
			textView.setMovementMethod(new ScrollingMovementMethod());
			
			// If the update is neither forced nor newer by version code, the title and negative
			// text keep the layout's defaults.
			if (appUpdate.forceUpdate) {
				titleTextView.setText("当前版本已经不能使用，请更新。");
				builder.setCancelable(false);
				negativeButton.setText("退出");
			}
			else if (appUpdate.currentVersionCode < appUpdate.latestVersionCode) {
				titleTextView.setText("已经有新的版本可提供下载");
				negativeButton.setEnabled(true);
				negativeButton.setText("暂不更新");
			}
			
			// An empty message shrinks the scroll view to its content and hides the text. The
			// no-download branch below makes the text visible again with fixed wording.
			if (appUpdate.updateMsg == null || appUpdate.updateMsg.length() == 0) {
				((ScrollView) dialogView.findViewById(R.id.dialog_scroll_view)).
					setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				textView.setVisibility(View.GONE);
			}
			if (appUpdate.needsDownload()) {
				textView.setText(appUpdate.updateMsg);
			}
			else {
				allowDismissUpdate = false;
				textView.setVisibility(View.VISIBLE);
				textView.setText("荒野行动盒子有新版本啦！\n我们已经在wifi环境下替你准备好了新的版本，点击立刻安装最新版本！");
			}			
			
			// Set after the dialog is built so either button leads on to TopActivity in the
			// non-forced case.
			restartOnDismiss = true;
			
			positiveButton.setOnClickListener(updateClickListener);
			negativeButton.setOnClickListener(laterClickListener);

			dialog = builder.create();
			dialog.show();
		}
	}

	/**
	 * TopActivity with the "redirect_url" that Welcome passed here, so the link it was opened
	 * with is followed once the popup is done.
	 */
	private Intent mainIntent() {
		Intent intent = new Intent(this, TopActivity.class);
		intent.putExtra("redirect_url", getIntent().getStringExtra("redirect_url"));
		return intent;
	}

	private void openMainActivity() {
		startActivity(mainIntent());
		overridePendingTransition(R.anim.anim_right_in, R.anim.anim_right_out);
	}

	public void updateProgress(long downloaded, long total,int percentage) {		
		// Negative sizes are clamped to 0 before formatting; percentage is not clamped. Example:
		// updateProgress(0, 0, 0) shows the formatted zero sizes and "0%".
		if (downloaded < 0) downloaded = 0;
		if (total < 0) total = 0;
		
		String s = CommonUtils.formatFileSize(downloaded)
				+ "/" + CommonUtils.formatFileSize(total);
		String percent = String.valueOf(percentage) + "%";
		
		if (downloadProgressDialog != null) {
			downloadProgressDialog.updateProgress(s, percent, downloaded, total);
		}
	}

	public void dismissProgress() {
		// The progressActivity reference is cleared even when no dialog is showing.
		AppUpdateInfo.getInstance().progressActivity = null;
		if (downloadProgressDialog != null && downloadProgressDialog.isShowing()) {
			downloadProgressDialog.dismiss();
			downloadProgressDialog = null;
		}
	}

	private void showProgress() {
		// Stored before the dialog is created, so the activity is already registered when the
		// dialog appears.
		AppUpdateInfo.getInstance().progressActivity = this;

		downloadProgressDialog = new DownloadProgressDialog(this);
		downloadProgressDialog.setTitleText("下载进度");
		downloadProgressDialog.setCancelable(false);
		downloadProgressDialog.setCanceledOnTouchOutside(false);
		
		// Fills the dialog with zero progress before it is shown for the first time.
		updateProgress(0, 0, 0);
		downloadProgressDialog.show();
	}

}
