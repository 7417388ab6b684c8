package com.netease.ypw.android.business.view;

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

import unnamed.ErrorView;
import unnamed.LoadMoreHelper;
import com.netease.bluebox.R;

/**
 * Shows a loading animation or an error state. Tapping it in the error state triggers a retry.
 */
public class LoadingView extends RelativeLayout implements View.OnClickListener, LoadMoreHelper, ErrorView {


    private ImageView imageView;
    private TextView failedText;
    private View bgView;

    /**
     * True only while the error image is shown; it gates retry clicks.
     */
    private boolean hasError = false;
    private OnLoadListener loadListener = null;

    public void setOnLoadListener(OnLoadListener loadListener) {
        this.loadListener = loadListener;
    }

    public LoadingView(Context context) {
        super(context);
        initView(context);
    }

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public LoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public LoadingView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context);
    }

    /**
     * The layout must provide loading_img, loading_failed and loading_bg. Several methods use them
     * without null checks.
     */
    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.dialog_loading_yo, this, true);
        this.setOnClickListener(this);
        imageView = (ImageView) findViewById(R.id.loading_img);
        failedText = (TextView) findViewById(R.id.loading_failed);
        bgView = findViewById(R.id.loading_bg);
    }

    public void setFullScreen(boolean isFullScreen) {
        if (isFullScreen) {
            bgView.setVisibility(View.VISIBLE);
        } else {
            bgView.setVisibility(View.GONE);
        }
    }

    public void setBgColor(int id) {
        bgView.setBackgroundColor(this.getResources().getColor(id));
    }

    @Override
    public void onClick(View v) {
        // Only a visible view in error retries. hasError is cleared first, so repeated taps during
        // reload do nothing.
        if (hasError && this.getVisibility() == View.VISIBLE) {
            hasError= false;
            if (loadListener != null) {
                loadListener.onLoad();
            }
            restartLoading();
        }
    }

    public void restartLoading() {
        startLoading(false);
    }
    /**
     * Restarts the frame animation with a fresh drawable each call. The text slot is made
     * INVISIBLE rather than GONE, so layout space is kept.
     */
    public void startLoading(boolean showRetryText) {
        if (imageView != null) {
            this.setVisibility(View.VISIBLE);
            AnimationDrawable animationDrawable = (AnimationDrawable) getResources().getDrawable(R.anim.loading_yo);
            imageView.setImageDrawable(animationDrawable);
            animationDrawable.start();
            if (showRetryText) {
                failedText.setVisibility(View.VISIBLE);
            } else {
                failedText.setVisibility(View.INVISIBLE);
            }
            hasError = false;
        }
    }

    /**
     * An empty text keeps whatever message was set before.
     */
    public void startLoadingWithText(String text) {
        if (!TextUtils.isEmpty(text)) {
            failedText.setText(text);
        }
        startLoading(true);
    }

    public boolean isShowing() {
        return getVisibility() == View.VISIBLE;
    }
    @Override
    public void hide() {
        setVisibility(GONE);
    }


    /**
     * The cast picks the String overload; a null text clears the message.
     */
    public void showError() {
        showError((String)null);
    }
    @Override
    public void showError(String errorText) {
        this.setVisibility(View.VISIBLE);
        imageView.setImageResource(R.drawable.failedtoload);
        failedText.setVisibility(View.VISIBLE);
        hasError = true;
        setErrorText(errorText);
    }
    

    public void setErrorText(String text) {
        failedText.setText(text);
    }

    /**
     * The code is shown in brackets after the server-error message, e.g. "...[500]...".
     */
    public void setServerError(int code) {
        setErrorText(getResources().getString(R.string.alert_error_server_get) + "[" + code + "]，请点击重试");
    }

    public void setNetworkError() {
        setErrorText("网络不给力，请点击重试");
    }

}
