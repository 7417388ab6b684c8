/*
 * Moves a WebView's custom view, such as fullscreen HTML5 video, into a separate container and
 * back. Showing flips the orientation, saves the window flags, forces fullscreen and hides the
 * WebView behind the hosted view. Hiding flips the orientation again, restores the saved
 * fullscreen bits, notifies the stored callback and swaps the views back. Show must come before
 * hide, since the saved flags and callback are set only by show.
 */
package com.netease.bluebox.web;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

public class CustomWebChromeClient extends WebChromeClient {

	FrameLayout mVideoContainer;
	View mWebView;
	CustomViewCallback mCallBack;
	Activity activity;
	int flags = 0;

	public CustomWebChromeClient(Activity activity, View webView,
			FrameLayout video_view) {
		mVideoContainer = video_view;
		mWebView = webView;
		this.activity = activity;
	}

	@Override
	public void onShowCustomView(View view, CustomViewCallback callback) {
		fullScreen();
		// The flags are saved before FLAG_FULLSCREEN is added, so the hide path can restore the
		// window as it was.
		flags = activity.getWindow().getAttributes().flags;
		activity.getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		activity.getWindow().clearFlags(
				WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		mWebView.setVisibility(View.GONE);
		mVideoContainer.setVisibility(View.VISIBLE);
		mVideoContainer.addView(view);
		mCallBack = callback;
		super.onShowCustomView(view, callback);

	}

	@Override
	public void onHideCustomView() {

		fullScreen();
		// With this mask, setFlags rewrites only the two fullscreen bits, taking them from the
		// saved value. Other window flags set since then are left alone.
		activity.getWindow().setFlags(flags,
				WindowManager.LayoutParams.FLAG_FULLSCREEN
						| WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		if (mCallBack != null) {
			mCallBack.onCustomViewHidden();
		}
		mWebView.setVisibility(View.VISIBLE);
		mVideoContainer.removeAllViews();
		mVideoContainer.setVisibility(View.GONE);
		super.onHideCustomView();
	}

	// Toggles between portrait and landscape orientation.
	private void fullScreen() {
		int ori = activity.getResources().getConfiguration().orientation;
		if (ori == Configuration.ORIENTATION_PORTRAIT) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
    }
}
