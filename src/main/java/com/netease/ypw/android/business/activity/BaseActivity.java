/*
 * Base Android activity that adds slide transitions to every start, finish and back press, and
 * reports lifecycle steps to ActivityTracker. It manages three overlays: a lazily built progress
 * dialog, a loading view spliced over the content tree, and a popup that plays an adding effect. A
 * back press that arrives while paused is deferred through mIsBackOnPause and replayed in
 * onResume. A back key on a cancelable progress dialog dismisses it and posts a back press to
 * messageHandler 100 ms later. Subclasses must name their screen and may set the trace fields read
 * by getZone, getTraceMode and isTraceReplace.
 */
package com.netease.ypw.android.business.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.netease.ypw.android.business.trace.TraceZone;
import com.netease.ypw.android.business.view.AddingEffect;
import com.netease.ypw.android.business.view.LoadingView;
import com.trello.rxlifecycle.components.support.RxAppCompatActivity;

import unnamed.ActivityTracker;
import unnamed.CommonUtils;
import unnamed.LoadMoreHelper;
import com.netease.bluebox.R;

/**
 * 页面基类
 */
public abstract class BaseActivity extends RxAppCompatActivity {
    /**
     * Trace mode values; traceMode starts as TRACE_MODE_AUTO, and in this class only getTraceMode
     * reads it.
     */
    public static final int TRACE_MODE_MANUAL = 0;
    public static final int TRACE_MODE_AUTO = 1;
    public static final int TRACE_MODE_FUNC = 2;

    protected Dialog progressDialog;
    protected LoadingView loadingView;

    private boolean mPaused = false;
    private boolean mDestroyed = false;
    /**
     * When false, applyTransitionAnim passes 0, 0 so no slide is played.
     */
    private boolean mIsTransitionAnim = true;

    public void setTransitionAnim(boolean isTransitionAnim) {
        mIsTransitionAnim = isTransitionAnim;
    }

    /**
     * The left set is used by finish and back presses and the right set by forward starts. It must
     * follow the start or finish call, because overridePendingTransition applies to the transition
     * just requested.
     */
    protected void applyTransitionAnim(boolean isLeft) {
        if (mIsTransitionAnim) {
            if (isLeft) {
                overridePendingTransition(R.anim.anim_left_in, R.anim.anim_left_out);
            } else {
                overridePendingTransition(R.anim.anim_right_in, R.anim.anim_right_out);
            }
        } else {
            overridePendingTransition(0, 0);
        }
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        applyTransitionAnim(false);
    }

    @SuppressLint("NewApi")
    @Override
    public void startActivity(Intent intent, Bundle options) {
        super.startActivity(intent, options);
        applyTransitionAnim(false);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        super.startActivityForResult(intent, requestCode, options);
        applyTransitionAnim(false);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
        applyTransitionAnim(false);
    }

    @Override
    public void onBackPressed() {
        // Uses the overridden isDestroyed, which reads mDestroyed and not the platform state.
        if (isFinishing() || this.isDestroyed()) {
            return;
        }
        // While paused the back press is only remembered; onResume replays it once the activity is
        // in the foreground again.
        if (mPaused) {
            mIsBackOnPause = true;
        } else {
            ActivityTracker.getInstance().onBackPressed(BaseActivity.this);
            super.onBackPressed();
            applyTransitionAnim(true);
        }
    }

    @Override
    public void finish() {
        super.finish();
        applyTransitionAnim(true);
    }

    /**
     * A message with what 0 triggers a back press; the progress dialog's key listener posts it
     * with a 100 ms delay after dismissing itself.
     */
    protected Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                onBackPressed();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityTracker.getInstance().onCreate(this, savedInstanceState);
    }

    @Override
    protected void onPause() {
        // The tracker is told before super.onPause, while onResume reports only after
        // super.onResume and after mPaused is cleared.
        ActivityTracker.getInstance().onPause(this);
        super.onPause();
        mPaused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        mPaused = false;
        ActivityTracker.getInstance().onResume(this);
        // mPaused is already false here, so the replayed onBackPressed takes its normal path
        // instead of deferring again.
        if (mIsBackOnPause) {
            onBackPressed();
            mIsBackOnPause = false;
        }
    }

    @Override
    protected void onDestroy() {
        // A showing effect popup is dismissed before the activity's window goes away.
        if (addingPopupWindow != null && addingPopupWindow.isShowing()) {
            addingPopupWindow.dismiss();
        }
        ActivityTracker.getInstance().onDestroy(this);
        super.onDestroy();
        // Set after super.onDestroy, so isDestroyed stays false until the base class teardown has
        // returned.
        mDestroyed = true;
    }

    @Override
    public boolean isDestroyed() {
        return mDestroyed;
    }

    /**
     * 获取页面名称，便于埋点统计
     */
    public abstract String getScreenName();

    /**
     * 显示进度条
     */
    @Deprecated
    public void showProgressDialog() {
        // Deprecated form, always cancelable.
        showProgressDialog(true);
    }

    /**
     * 显示进度条
     */
    public void showProgressDialog(final boolean cancelable) {
        // The dialog is built only once, so the cancelable flag from the first call stays fixed in
        // the key listener and setCancelable; later calls with a different flag just show the
        // existing dialog.
        if (progressDialog == null) {
            View loadingView = LayoutInflater.from(BaseActivity.this).inflate(R.layout.dialog_loading, null);
            progressDialog = new Dialog(this, R.style.loading_dialog);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // The back key on a cancelable dialog is consumed on both down and up, but
                    // only ACTION_UP dismisses and schedules the back press, so one tap gives one
                    // back. Other keys, or a non-cancelable dialog, return false for default
                    // handling.
                    if (keyCode == KeyEvent.KEYCODE_BACK && cancelable) {
                        if (event.getAction() == KeyEvent.ACTION_UP) {
                            dialog.dismiss();
                            messageHandler.sendEmptyMessageDelayed(0, 100);
                        }
                        return true;
                    } else {
                        return false;
                    }
                }
            });
            progressDialog.setCancelable(cancelable);

            // 设置对话框高宽
            int s = CommonUtils.dpToPx(80);
            int w = s;
            int h = s;
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h);
            progressDialog.setContentView(loadingView, params);
        }
        progressDialog.show();
    }

    /**
     * 关闭进度条
     */
    public void closeProgressDialog() {
        // Only a showing dialog is dismissed; the Dialog object is kept for reuse by the next
        // showProgressDialog.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // A popup still showing is dismissed and its references are dropped here, so the next
        // effect call builds a new one.
        if (addingPopupWindow != null && addingPopupWindow.isShowing()) {
            addingPopupWindow.dismiss();
        }
        addingPopupWindow = null;
        addingEffect = null;
    }

    /**
     * 显示loading View
     */
    public void showLoadingView(LoadMoreHelper.OnLoadListener listener) {
        showLoadingView(listener, null, true);
    }

    public void showLoadingView(LoadMoreHelper.OnLoadListener listener, boolean isFullScreen) {
        showLoadingView(listener, null, isFullScreen);
    }

    /**
     * 显示loading View
     */
    public void showLoadingView(LoadMoreHelper.OnLoadListener listener, LoadingView loadingView, boolean isFullScreen) {
        // A passed view replaces the stored one; with null, the stored view is reused, or a new
        // one is built below.
        if (loadingView != null) {
            this.loadingView = loadingView;
        }

        if (this.loadingView == null) {
            this.loadingView = new LoadingView(this);
            View root = findViewById(android.R.id.content);
            if (root instanceof ViewGroup) {
                // Child 0 of android.R.id.content is the view set by setContentView; the loading
                // view is placed over it.
                View content = ((ViewGroup) root).getChildAt(0);
                RelativeLayout.LayoutParams loadingViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                // -1 is RelativeLayout.TRUE, centring the loading view in its parent.
                loadingViewParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);

                // If the content view is already a RelativeLayout, the loading view is added to it
                // directly. Otherwise the content is wrapped in a new RelativeLayout that takes
                // its slot at index 0 and gets the loading background colour.
                if (content instanceof RelativeLayout) {
                    ((RelativeLayout) content).addView(this.loadingView, loadingViewParams);
                } else {
                    RelativeLayout mainLayout = new RelativeLayout(this);
                    mainLayout.setBackgroundColor(getResources().getColor(R.color.ColorBgLoadingView));
                    ((ViewGroup) root).removeViewAt(0);
                    ((ViewGroup) root).addView(mainLayout, 0);

                    // content was removed from root above, since a view can have only one parent;
                    // it now fills mainLayout, and the loading view is added after it, so it is
                    // drawn on top.
                    RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.MATCH_PARENT);
                    mainLayout.addView(content, contentParams);
                    mainLayout.addView(this.loadingView, loadingViewParams);
                }
            }
        }
        // Runs on every call, so even an existing view gets the new listener and full-screen flag
        // and restarts its animation.
        this.loadingView.setFullScreen(isFullScreen);
        this.loadingView.setOnLoadListener(listener);
        this.loadingView.restartLoading();
    }

    /**
     * Only hides; the view stays in the tree and is reused by the next showLoadingView.
     */
    public void closeLoadingView() {
        if (loadingView != null) {
            loadingView.hide();
        }
    }

    /**
     * With no code, the error is always shown as a network error.
     */
    public void showLoadingError() {
        if (loadingView != null) {
            loadingView.showError();
            loadingView.setNetworkError();
        }
    }

    public void showLoadingError(int errorCode) {
        if (loadingView != null) {
            loadingView.showError();
            // Negative codes mean a network failure, while zero and positive codes go to
            // setServerError, e.g. -1 gives the network error and 500 gives server error 500.
            if (errorCode < 0) {
                loadingView.setNetworkError();
            } else {
                loadingView.setServerError(errorCode);
            }
        }
    }

    public boolean isPaused() {
        return mPaused;
    }

    /**
     * Shared by the effect show and dismiss methods, closeProgressDialog and onDestroy; they are
     * cleared together so the next show builds a new popup.
     */
    PopupWindow addingPopupWindow;
    AddingEffect addingEffect;

    /**
     * Set by onBackPressed while paused, and cleared in onResume after the replay.
     */
    private boolean mIsBackOnPause = false;

    /**
     * 拉起分享
     */
    public void startShare(String content, String title, String link, String image) {
    }

    /**
     * 显示效果
     */
    public void showAddingEffect(AddingEffect adding, View anchor, int xOffMargin, int yOffMargin) {
        // The first effect is kept: later calls ignore the passed effect until closeProgressDialog
        // or dismissAddingCreditEffect clears it.
        if (addingEffect == null) {
            addingEffect = adding;
        }
        if (addingPopupWindow == null) {
            addingPopupWindow = new PopupWindow(addingEffect, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
        }
        // A popup already showing is not moved; only the animation is played again.
        if (!addingPopupWindow.isShowing()) {
            // yOffMargin is negated, so a positive value lifts the popup above its drop-down spot
            // under the anchor.
            addingPopupWindow.showAsDropDown(anchor, xOffMargin, -yOffMargin);
        }
        addingEffect.playAnimation();
    }

    public void showAddingCreditEffect(int adding, View anchor, int xOffMargin, int yOffMargin) {
        // The value is applied only when the effect is created, so a second call before a dismiss
        // replays the earlier number, not adding.
        if (addingEffect == null) {
            addingEffect = new AddingEffect(this, R.layout.effect_adding_credit);
            addingEffect.setValue(adding);
        }
        if (addingPopupWindow == null) {
            addingPopupWindow = new PopupWindow(addingEffect, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
        }
        if (!addingPopupWindow.isShowing()) {
            // Adds a fixed shift of 18 dp left and 52 dp up, e.g. margins of 0 and 0 give offsets
            // of -dpToPx(18) and -dpToPx(52) from the anchor's bottom-left.
            addingPopupWindow.showAsDropDown(anchor, xOffMargin - CommonUtils.dpToPx(18), -yOffMargin - CommonUtils.dpToPx(52));
        }
        addingEffect.playAnimation();
    }

    public void dismissAddingCreditEffect() {
        // This is skipped once the activity is finishing, which leaves the references set so
        // onDestroy can still dismiss a showing popup. If dismiss throws, the references also stay
        // set.
        if (addingPopupWindow != null && !isFinishing()) {
            try {
                addingPopupWindow.dismiss();
                addingPopupWindow = null;
                addingEffect = null;
            } catch (IllegalArgumentException e) {
                // The window is not currently attached to the window manager
            }
        }
    }

    /**
     * traceZone, traceMode and traceReplace are protected for subclasses to set; this class only
     * exposes them through getters.
     */
    protected TraceZone traceZone;

    public TraceZone getZone() {
        return traceZone;
    }

    protected int traceMode = TRACE_MODE_AUTO;

    protected boolean traceReplace = false;

    public int getTraceMode() {
        return traceMode;
    }

    public boolean isTraceReplace() {
        return traceReplace;
    }

    /**
     * Empty here; subclasses may override it.
     */
    public void traceScreen() {

    }
}
