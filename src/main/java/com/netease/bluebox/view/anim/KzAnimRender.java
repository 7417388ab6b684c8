/*
 * Drives a frame animation with one linear ValueAnimator running from 0 to 100. Subclasses set
 * size and duration in initParams, restore their start state in reset, turn a percent into drawing
 * state in computeRender and paint it in draw. attach must come first, because invalidateSelf does
 * nothing before it.
 */
package com.netease.bluebox.view.anim;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.animation.LinearInterpolator;

/**
 * Frame logic of an animation drawn by KzAnimDrawable. A run goes from 0 to 100 percent over
 * mDuration ms; each frame computeRender gets the percent and the drawable is redrawn, which
 * calls draw with its bounds. reset runs before every start.
 */
public abstract class KzAnimRender {

    protected long mDuration;
    /** Intrinsic size of the drawable, in pixels. */
    protected int mWidth;
    protected int mHeight;

    private final ValueAnimator mRenderAnimator;
    private Drawable.Callback mCallback;
    private Drawable mDrawable;

    public KzAnimRender(Context context) {
        // initParams runs from this constructor, before a subclass's own field initializers and
        // constructor body, so an override cannot use those fields.
        initParams(context);
        mRenderAnimator = ValueAnimator.ofFloat(0.0f, 100.0f);
        mRenderAnimator.setInterpolator(new LinearInterpolator());
        mRenderAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The animator is linear, so at 250 ms of a 1000 ms run the percent is 25.
                computeRender((Float) animation.getAnimatedValue());
                invalidateSelf();
            }
        });
    }

    /**
     * Sets the defaults of the size and duration; subclasses set their own after calling super.
     */
    protected void initParams(Context context) {
        mDuration = 1000;
        mWidth = 0;
        mHeight = 0;
    }

    protected abstract void reset();

    protected abstract void computeRender(float renderProgressPercent);

    protected abstract void draw(Canvas canvas, Rect bounds);

    protected abstract void setAlpha(int alpha);

    protected abstract void setColorFilter(ColorFilter cf);

    public void addRenderListener(Animator.AnimatorListener listener) {
        mRenderAnimator.addListener(listener);
    }

    void attach(Drawable drawable, Drawable.Callback callback) {
        mDrawable = drawable;
        mCallback = callback;
    }

    private void invalidateSelf() {
        if (mCallback != null) {
            mCallback.invalidateDrawable(mDrawable);
        }
    }

    public void start() {
        reset();
        // The duration is read at each start, so a change to mDuration applies from the next run.
        mRenderAnimator.setDuration(mDuration);
        mRenderAnimator.start();
    }

    public void stop() {
        // When the animator is running, cancel fires the listeners' onAnimationCancel and
        // onAnimationEnd. reset and the redraw then show the start state again.
        mRenderAnimator.cancel();
        reset();
        invalidateSelf();
    }

    public boolean isRunning() {
        return mRenderAnimator.isRunning();
    }
}
