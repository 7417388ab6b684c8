/*
 * Wraps arbitrary content children with a loading/error overlay and a blank view, and switches
 * between them through the ErrorView methods. initViews creates a LoadingView and a KzBlankView,
 * both invisible, and adds them as extra children. showError hides the blank view and all other
 * children, then shows the loading view's error state. hide restores the other children and hides
 * the loading view. The listener and error-text methods pass straight through to the LoadingView.
 */
package com.netease.bluebox.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.netease.bluebox.R;
import unnamed.ErrorView;

public class LoadingLayout extends FrameLayout implements ErrorView {
    private LoadingView loadingView;
    private KzBlankView blankView;

    public LoadingLayout(Context context) {
        super(context);
        initViews(context, null, 0);
    }

    public LoadingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context, attrs, 0);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public LoadingLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews(context, attrs, defStyleAttr);
    }

    public LoadingLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context, attrs, defStyle);
    }

    public void setOnLoadListener(ErrorView.LoadingCallback listener) {
        loadingView.setOnLoadListener(listener);
    }

    @Override
    public void hide() {
        setChildrenVisible(true);
        loadingView.hide();
    }

    @Override
    public void showError(String msg) {
        blankView.setVisibility(INVISIBLE);
        setChildrenVisible(false);
        loadingView.showError(msg);
    }

    public void setErrorText(String text) {
        loadingView.setErrorText(text);
    }

    public void setServerError(int ret) {
        loadingView.setServerError(ret);
    }

    public void setNetworkError() {
        loadingView.setNetworkError();
    }

    /**
     * Skips the two overlay views so that only content children are toggled. INVISIBLE, unlike
     * GONE, keeps their space in the layout.
     */
    private void setChildrenVisible(boolean visible) {
        for (int i = 0; i < getChildCount(); ++i) {
            View child = getChildAt(i);
            if (child == blankView || child == loadingView) {
                continue;
            }

            child.setVisibility(visible ? VISIBLE : INVISIBLE);
        }
    }

    /**
     * Attributes are read from the KzBlankView styleable by position: 0 is the image resource, 1
     * is the text and 2 is the bottom padding in pixels. Absent values fall back to 0, or to null
     * for the text. Without attrs, as with the one-argument constructor, the blank view keeps its
     * own defaults.
     */
    private void initViews(Context context, AttributeSet attrs, int defStyle) {
        loadingView = new LoadingView(context);
        blankView = new KzBlankView(context);
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.KzBlankView, defStyle, 0);
            String text = a.getString(1);
            int image = a.getResourceId(0, 0);
            int botPadding = a.getDimensionPixelSize(2, 0);
            a.recycle();

            blankView.setImageDrawableId(image);
            blankView.setText(text);
            blankView.setPadding(0, 0, 0, botPadding);
        }

        FrameLayout.LayoutParams loadingViewLP = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        FrameLayout.LayoutParams kzBlankLP = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        loadingViewLP.gravity = kzBlankLP.gravity = Gravity.CENTER;
        loadingView.setVisibility(View.INVISIBLE);
        blankView.setVisibility(View.INVISIBLE);
        // The blank view is added before the loading view, so the loading view draws above it.
        addView(blankView, kzBlankLP);
        addView(loadingView, loadingViewLP);
    }
}
