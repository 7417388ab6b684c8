/*
 * Wraps a KzAnimRender as a Drawable. The constructor attaches the renderer with a callback, so
 * each animation frame invalidates this drawable and the host view draws it again. draw then
 * passes the current bounds back to the renderer, and alpha, color filter, size and the Animatable
 * methods all go to the renderer too.
 */
package com.netease.bluebox.view.anim;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;

/**
 * Drawable that plays a KzAnimRender: start and stop run the renderer, each frame redraws it
 * within the drawable's bounds.
 */
public class KzAnimDrawable extends Drawable implements Animatable {

    private final KzAnimRender mRender;

    /**
     * Forwards the renderer's requests to this drawable's own callback, which is the view once the
     * drawable is set on one.
     */
    private final Callback mCallback = new Callback() {
        @Override
        public void invalidateDrawable(Drawable d) {
            invalidateSelf();
        }

        @Override
        public void scheduleDrawable(Drawable d, Runnable what, long when) {
            scheduleSelf(what, when);
        }

        @Override
        public void unscheduleDrawable(Drawable d, Runnable what) {
            unscheduleSelf(what);
        }
    };

    public KzAnimDrawable(KzAnimRender render) {
        mRender = render;
        mRender.attach(this, mCallback);
    }

    @Override
    public void draw(Canvas canvas) {
        // With empty bounds, as before setBounds is called, nothing is drawn.
        if (!getBounds().isEmpty()) {
            mRender.draw(canvas, getBounds());
        }
    }

    @Override
    public void setAlpha(int alpha) {
        mRender.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        mRender.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        // Taken from the renderer's fields, which stay 0 unless a subclass sets them in
        // initParams.
        return mRender.mWidth;
    }

    @Override
    public int getIntrinsicHeight() {
        return mRender.mHeight;
    }

    @Override
    public void start() {
        mRender.start();
    }

    @Override
    public void stop() {
        mRender.stop();
    }

    @Override
    public boolean isRunning() {
        return mRender.isRunning();
    }
}
