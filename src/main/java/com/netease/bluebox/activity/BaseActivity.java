/*
 * Base for the app's activities. It applies slide transitions on every start, finish and back
 * press, and setTransitionAnim can switch them off. It tracks paused and destroyed state and
 * offers shared helpers for a progress dialog, an in-layout loading/error view, and a popup credit
 * animation. A back press that arrives while the activity is paused is only recorded in
 * mIsBackOnPause, and onResume replays it. onResume writes the night-mode bits into the resources
 * before super.onResume and registers itself as the current activity. onDestroy dismisses the
 * dialog and the popup, cancels the Retrofit calls queued through enqueueCall, and clears the
 * current-activity reference if it still points here.
 */
package com.netease.bluebox.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.netease.bluebox.AppContext;
import com.netease.bluebox.R;
import com.netease.bluebox.trace.TraceZone;
import com.netease.bluebox.view.AddingEffect;
import com.netease.bluebox.view.LoadingView;
import com.trello.rxlifecycle.components.support.RxAppCompatActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import retrofit.Call;

import unnamed.NightMode;
import unnamed.CommonUtils;
import unnamed.DownloadManager;
import unnamed.ErrorView;
import unnamed.EventTracker;
import unnamed.Logger;
import unnamed.ToastUtils;

public abstract class BaseActivity extends RxAppCompatActivity {

    /**
     * Set in onPause and cleared in onResume; onBackPressed reads it to decide whether to defer.
     */
    private boolean mPaused = false;
    /**
     * Set after super.onDestroy; the isDestroyed override reports this flag instead of the
     * platform's own state.
     */
    private boolean mDestroyed = false;
    private boolean mIsTransitionAnim = true;
    /**
     * Holds weak references, so the list never keeps a finished call alive; entries are added but
     * never removed, and onDestroy cancels them.
     */
    private List<WeakReference<Call>> mCallList = new ArrayList<>();
    protected Dialog progressDialog;
    protected LoadingView loadingView;
    AddingEffect addingEffect;
    PopupWindow addingEffectPopup;
    protected TraceZone traceZone;
    /**
     * Message 0 runs onBackPressed; the progress dialog's key listener sends it 100 ms after it
     * dismisses itself on a back-key release.
     */
    protected Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    onBackPressed();
                    break;
                default:
                    break;

            }
        }
    };

    /**
     * Applies to every later start, finish and back press; false makes all of them use (0, 0),
     * which means no animation.
     */
    public void setTransitionAnim(boolean isAnim) {
        mIsTransitionAnim = isAnim;
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        if (mIsTransitionAnim) {
            // overridePendingTransition takes effect only when it is called right after
            // startActivity or finish, so it follows the super call.
            overridePendingTransition(R.anim.anim_right_in, R.anim.anim_right_out);
        } else {
            overridePendingTransition(0, 0);
        }

    }

    @SuppressLint("NewApi")
    @Override
    public void startActivity(Intent intent, Bundle options) {
        super.startActivity(intent, options);
        if (mIsTransitionAnim) {
            overridePendingTransition(R.anim.anim_right_in, R.anim.anim_right_out);
        } else {
            overridePendingTransition(0, 0);
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        super.startActivityForResult(intent, requestCode, options);
        if (mIsTransitionAnim) {
            overridePendingTransition(R.anim.anim_right_in, R.anim.anim_right_out);
        } else {
            overridePendingTransition(0, 0);
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
        if (mIsTransitionAnim) {
            overridePendingTransition(R.anim.anim_right_in, R.anim.anim_right_out);
        } else {
            overridePendingTransition(0, 0);
        }
    }

    @Override
    public void onBackPressed() {
        // isDestroyed is the override above, so this reads mDestroyed.
        if (isFinishing() || isDestroyed())
            return;

        // While paused, the press is only recorded; onResume carries it out once the activity is
        // in front again.
        if (mPaused)
            mIsBackOnPause = true;
        else {
            // The tracker is told about a back press only when the press is actually carried out.
            EventTracker.getInstance().goBack();
            super.onBackPressed();
            if (mIsTransitionAnim) {
                // Back presses and finish use the fragment in/out pair, while starts use the right
                // in/out pair.
                overridePendingTransition(R.anim.anim_fragment_in, R.anim.anim_fragment_out);
            } else {
                overridePendingTransition(0, 0);
            }
        }
    }

    @Override
    public void finish() {
        super.finish();
        if (mIsTransitionAnim) {
            overridePendingTransition(R.anim.anim_fragment_in, R.anim.anim_fragment_out);
        } else {
            overridePendingTransition(0, 0);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs on every activity creation, before tracing starts.
        AppContext.getInstance().initRequest();
        Logger.d("BaseActivity", getClass().getSimpleName());
        // Both trace flags are plain fields with initial values; a subclass that wants other
        // values must set them before super.onCreate reaches this check.
        if (traceEnabled) {
            startTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mPaused = true;
    }

    private void updateConfig(Activity activity, int type) {
        // The current configuration is copied, and the changed copy is handed to
        // updateConfiguration.
        Configuration configuration = new Configuration(activity.getResources().getConfiguration());
        // 0x30 is Configuration.UI_MODE_NIGHT_MASK: the night bits are cleared and then type is
        // ORed in. For example, 0x11 & ~0x30 gives 0x01, and with type 0x20 the result is 0x21.
        configuration.uiMode = configuration.uiMode & (~0x30);
        configuration.uiMode = configuration.uiMode | type;
        activity.getResources().updateConfiguration(configuration, null);
    }

    @Override
    protected void onResume() {
        // This runs before super.onResume, so anything that reads resources during the resume sees
        // the night-mode setting.
        updateConfig(this, NightMode.getUiMode());
        super.onResume();

        DownloadManager.getInstance().onResume();
        AppContext.getInstance().setCurrentActivity(this);
        // The flag is cleared before the deferred back press is replayed; otherwise onBackPressed
        // would only record the press again.
        mPaused = false;

        if (mIsBackOnPause) {
            onBackPressed();
            // Reset after the call; onBackPressed does not touch the flag when the activity is not
            // paused.
            mIsBackOnPause = false;
        }
    }

    @Override
    protected void onDestroy() {
        //销毁时,关闭弹窗
        ToastUtils.dismissDialog(this);
        //关闭积分动画
        if (addingEffectPopup != null && addingEffectPopup.isShowing()) {
            addingEffectPopup.dismiss();
        }
        //取消所有请求
        for (WeakReference<Call> call : mCallList) {
            // A reference whose call has been garbage-collected returns null and is skipped.
            if (call != null && call.get() != null) {
                call.get().cancel();
            }
        }

        super.onDestroy();
        // Set after the super call, so isDestroyed still returns false while the superclass's
        // onDestroy runs.
        mDestroyed = true;
        // The global reference is cleared only if it still points at this activity, so a newer
        // activity that has already resumed keeps its entry.
        if (AppContext.getInstance().getCurrentActivity() != null && AppContext.getInstance().getCurrentActivity().get() == this)
            AppContext.getInstance().setCurrentActivity(null);
    }

    @Override
    public boolean isDestroyed() {
        return mDestroyed;
    }

    /**
     * Dialog
     */
    public void showProgressDialog() {
        showProgressDialog(true);
    }

    public void enqueueCall(Call call, retrofit.Callback callback) {
        call.enqueue(callback);
        // Tracked after enqueueing so that onDestroy can cancel the call.
        mCallList.add(new WeakReference<>(call));
    }

    /**
     * cancellable is captured only when the dialog is first built; later calls with a different
     * value reuse the existing dialog and its listener.
     */
    public void showProgressDialog(final boolean cancellable) {
        if (progressDialog == null) {
            View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_loading, null);
            progressDialog = new Dialog(this, R.style.loading_dialog);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // When cancellable, both the down and up back events are consumed, but only
                    // the up event dismisses the dialog and posts message 0. Otherwise false is
                    // returned, and setCancelable(false) blocks the default cancel.
                    if (keyCode == KeyEvent.KEYCODE_BACK && cancellable) {
                        if (event.getAction() == KeyEvent.ACTION_UP) {
                            dialog.dismiss();
                            handler.sendEmptyMessageDelayed(0, 100);
                        }
                        return true;
                    }
                    return false;
                }
            });
            progressDialog.setCancelable(cancellable);
            // The dialog is an 80 dp square, converted to pixels for this device.
            final int DIALOG_SIZE = CommonUtils.dpToPxDefault(80);
            progressDialog.setContentView(dialogView, new RelativeLayout.LayoutParams(DIALOG_SIZE, DIALOG_SIZE));
        }

        progressDialog.show();
    }

    public void closeProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // A popup still showing is dismissed; dropping these references lets the next credit
        // effect build a fresh popup and view.
        if (addingEffectPopup != null && addingEffectPopup.isShowing()) {
            addingEffectPopup.dismiss();
        }
        addingEffectPopup = null;
        addingEffect = null;
    }

    public boolean isPaused() {
        return mPaused;
    }

    /**
     * Loading View
     */
    public void showLoadingView(ErrorView.LoadingCallback callback) {
        showLoadingView(callback, null, true);
    }

    public void showLoadingView(ErrorView.LoadingCallback callback, boolean fullScreen) {
        showLoadingView(callback, null, fullScreen);
    }

    /**
     * A view passed in replaces the stored one. With null, the stored view is reused, or on the
     * first call a new one is built and inserted.
     */
    public void showLoadingView(ErrorView.LoadingCallback callback, LoadingView loadingView, boolean fullScreen) {
        if (loadingView != null) {
            this.loadingView = loadingView;
        }

        if (this.loadingView == null) {
            this.loadingView = new LoadingView(this);

            View rootView = findViewById(android.R.id.content);
            if (rootView instanceof ViewGroup) {
                // Only the first child of the content frame is inspected.
                View topLevelChild = ((ViewGroup) rootView).getChildAt(0);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                // -1 is RelativeLayout.TRUE, so the loading view is centred in its parent.
                params.addRule(RelativeLayout.CENTER_IN_PARENT, -1);

                //有的Activity已经把 content 改成 RelativeLayout 了，有的还是默认类型
                if (topLevelChild instanceof RelativeLayout) {
                    ((RelativeLayout) topLevelChild).addView(this.loadingView, params);
                } else {
                    // The original root is moved inside a new RelativeLayout at index 0 as a
                    // full-size child, and the loading view is centred on top of it. This happens
                    // once, because this.loadingView is non-null afterwards.
                    RelativeLayout realRoot = new RelativeLayout(this);
                    realRoot.setBackgroundColor(getResources().getColor(R.color.ColorBgLoadingView));
                    ((ViewGroup) rootView).removeViewAt(0);
                    ((ViewGroup) rootView).addView(realRoot, 0);
                    realRoot.addView(topLevelChild, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                    realRoot.addView(this.loadingView, params);
                }
            }
        }
        // Applied on every call, including when a stored view is reused.
        this.loadingView.setFullScreen(fullScreen);
        this.loadingView.setOnLoadListener(callback);
        this.loadingView.showLoading();
    }

    public void closeLoadingView() {
        if (loadingView != null)
            loadingView.hide();
    }

    public void showLoadingError() {
        if (loadingView != null) {
            loadingView.showDefaultError();
            loadingView.setNetworkError();
        }
    }

    /**
     * A negative code counts as a network error, and zero or above as a server error. For example,
     * -1 shows the network error, and 500 calls setServerError(500).
     */
    public void showLoadingError(int errorCode) {
        if (loadingView != null) {
            loadingView.showDefaultError();
            if (errorCode < 0)
                loadingView.setNetworkError();
            else
                loadingView.setServerError(errorCode);
        }
    }

    //分享
    public void startShare(String title, String content, String destUrl, String imgUrl) {

    }

    public void showAddingEffect(AddingEffect effectView, View anchor, int offsetX, int offsetY) {
        // The effect view and popup are cached, so a later call with a different effectView still
        // shows the first one until closeProgressDialog or dismissAddingCreditEffect clears them.
        if (addingEffect == null) {
            addingEffect = effectView;
        }
        if (addingEffectPopup == null) {
            addingEffectPopup = new PopupWindow(addingEffect, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
        }
        if (!addingEffectPopup.isShowing()) {
            // offsetY is negated, so a positive value lifts the popup above the anchor's bottom
            // edge.
            addingEffectPopup.showAsDropDown(anchor, offsetX, -offsetY);
        }
        addingEffect.show();
    }

    /**
     * 显示积分加成动画
     */
    public void showAddingCreditEffect(int creditGain, View anchor, int offsetX, int offsetY) {
        if (addingEffect == null) {
            addingEffect = new AddingEffect(this, R.layout.effect_adding_credit);
            // The value is set only when the view is created; a call made while the view is cached
            // keeps the earlier creditGain.
            addingEffect.setValue(creditGain);
        }

        if (addingEffectPopup == null) {
            addingEffectPopup = new PopupWindow(addingEffect, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
        }

        if (!addingEffectPopup.isShowing()) {
            // Adds fixed shifts of 18 dp left and 52 dp up to the given offsets. For example,
            // offsets (0, 10) give x = -18 dp in pixels and y = -10 minus 52 dp in pixels.
            addingEffectPopup.showAsDropDown(anchor, offsetX - CommonUtils.dpToPxDefault(18), -offsetY - CommonUtils.dpToPxDefault(52));
        }
        addingEffect.show();
    }

    /**
     * 显示积分加成动画
     */
    public void showAddingCreditEffect(int creditGain, int offsetX, int offsetY) {
        if (addingEffect == null) {
            addingEffect = new AddingEffect(this, R.layout.effect_adding_credit);
            addingEffect.setValue(creditGain);
        }

        if (addingEffectPopup == null) {
            addingEffectPopup = new PopupWindow(addingEffect, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
        }

        if (!addingEffectPopup.isShowing()) {
            // The popup is centred in the content view and moved by the given offsets.
            addingEffectPopup.showAtLocation((View) findViewById(android.R.id.content), Gravity.CENTER, offsetX, offsetY);
        }
        addingEffect.show();
    }

    public void dismissAddingCreditEffect() {
        // Skipped while finishing, when onDestroy dismisses the popup instead; if dismiss throws
        // IllegalArgumentException, both fields keep their values.
        if (addingEffectPopup != null && !isFinishing()) {
            try {
                addingEffectPopup.dismiss();
                addingEffectPopup = null;
                addingEffect = null;
            } catch (IllegalArgumentException e) {
            }
        }
    }

    /**
     * 使用该方法来启动或者结束trace会话
     */
    protected boolean traceEnabled = true;
    protected boolean traceOverride = false;

    protected void startTrace() {
        // With traceOverride true, startTrace reports leaving the screen instead of entering it;
        // traceZone is whatever the subclass assigned before this point.
        if (traceOverride) {
            EventTracker.getInstance().exitScreenWithZone(getPageName(), traceZone);
        } else {
            EventTracker.getInstance().enterScreenWithZone(getPageName(), traceZone);
        }
    }

    /**
     * This name is what the event tracker records for the screen.
     */
    protected abstract String getPageName();

    /**
     * Written by onBackPressed while paused, then read and reset in onResume.
     */
    private boolean mIsBackOnPause = false;
}
