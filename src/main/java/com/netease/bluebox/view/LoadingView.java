/*
 * Shows either a loading animation or a tap-to-retry error, each with an optional message, inside
 * the inflated dialog_loading_yo layout. startLoading and showError switch the same image and text
 * views between these two states and keep hasError in step with them. onClick therefore reports a
 * retry to the LoadingCallback only while the error state is visible. setFullScreen, setFullOpaque
 * and setBgColor control the background view behind the content.
 */
package com.netease.bluebox.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.netease.bluebox.AppContext;
import com.netease.bluebox.R;

import unnamed.ErrorView;
import unnamed.ImageHelper;
import unnamed.Logger;

public class LoadingView extends RelativeLayout implements ErrorView, View.OnClickListener {
    private ImageView loadingImg;
    private TextView failedText;
    private View bgView;
    /**
     * True only between showError and the next loading call or retry click.
     */
    private boolean hasError = false;
    private LoadingCallback loadListener = null;

    public LoadingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public LoadingView(Context context) {
        super(context);
        initView(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public LoadingView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context);
    }

    public void setOnLoadListener(LoadingCallback listener) {
        loadListener = listener;
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.dialog_loading_yo, this, true);
        setOnClickListener(this);
        loadingImg = (ImageView) findViewById(R.id.loading_img);
        ImageHelper.tintImageView(loadingImg);
        failedText = (TextView)findViewById(R.id.loading_failed);
        bgView = findViewById(R.id.loading_bg);
    }

    public void setFullScreen(boolean fullScreen) {
        if (fullScreen) {
            bgView.setVisibility(VISIBLE);
        } else {
            bgView.setVisibility(GONE);
        }
    }

    public void setFullOpaque() {
        bgView.setVisibility(VISIBLE);
        bgView.setBackgroundColor(getResources().getColor(R.color.ColorBgCard));
    }

    /**
     * Takes a colour resource id, not a colour value.
     */
    public void setBgColor(int resColorId) {
        bgView.setBackgroundColor(getResources().getColor(resColorId));
    }

    @Override
    public void onClick(View view) {
        Logger.debug("LoadingView", "onClick");
        // a click on the error state retries loading
        if (hasError && getVisibility() == VISIBLE) {
            hasError = false;
            // Shows the spinner before the callback, so what the callback shows (an error, a
            // message or nothing) stays.
            showLoading();
            if (loadListener != null) {
                loadListener.onRetry();
            }
        }
    }

    public void showLoading() {
        showLoadingState(false);
    }

    public void showLoadingState(boolean showText) {
        startLoading(showText, null);
    }

    public void showLoadingWithMessage(String message) {
        startLoading(true, message);
    }

    /**
     * Sets and starts the animation on every call, replacing the failure image that showError may
     * have set. Without text, failedText becomes invisible. With text but an empty message, it
     * keeps whatever it last showed, such as an earlier error. Clearing hasError stops clicks from
     * retrying while loading.
     */
    private void startLoading(boolean showText, String text) {
        if (loadingImg == null) return;

        setVisibility(VISIBLE);

        AnimationDrawable animationDrawable = (AnimationDrawable)getResources().getDrawable(R.anim.loading_yo);
        loadingImg.setImageDrawable(animationDrawable);
        animationDrawable.start();
        if (showText) {
            failedText.setVisibility(VISIBLE);
            if (!TextUtils.isEmpty(text)) {
                failedText.setText(text);
            }
        } else {
            failedText.setVisibility(INVISIBLE);
        }
        hasError = false;
    }

    /**
     * Only VISIBLE counts as showing; hide uses GONE, and INVISIBLE also reads as not showing.
     */
    public boolean isShowing() {
        return getVisibility() == View.VISIBLE;
    }

    @Override
    public void hide() {
        this.setVisibility(View.GONE);
    }

    /**
     * Passes a null message, so the error state shows no message text.
     */
    public void showDefaultError() {
        showError((String)null);
    }

    @Override
    public void showError(String msg) {
        setVisibility(VISIBLE);
        loadingImg.setImageResource(R.drawable.failedtoload);
        failedText.setVisibility(VISIBLE);
        hasError = true;
        setErrorText(msg);
    }

    public void setErrorText(String text) {
        failedText.setText(text);
    }

    /**
     * Appends the server code in brackets to the string resource, followed by a fixed retry
     * prompt; for example, code 500 adds "[500]" before the prompt.
     */
    public void setServerError(int ret) {
        setErrorText(AppContext.getInstance().getString(R.string.alert_error_server_get) + "[" + ret + "]，请点击重试" );
    }

    public void setNetworkError() {
        setErrorText("网络不给力，请点击重试");
    }
}
