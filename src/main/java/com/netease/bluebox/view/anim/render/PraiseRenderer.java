/*
 * Plays a short praise icon animation by drawing one vector drawable with a changing rotation,
 * scale and tint. reset() fills three keyframe lists with start times in milliseconds within the
 * 756 ms duration that initParams sets. computeRender turns a progress percentage into a time,
 * finds the surrounding keyframes in each list, interpolates between them linearly and stores the
 * results in the mCurrent fields. draw then reads those fields to transform the canvas and paint
 * the drawable centred in the given bounds, so a frame only changes after computeRender has run.
 * setAlpha only stores a value for the next draw.
 */
package com.netease.bluebox.view.anim.render;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.view.animation.FastOutLinearInInterpolator;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.netease.bluebox.AppContext;
import com.netease.bluebox.R;
import com.netease.bluebox.view.anim.KzAnimRender;
import com.netease.bluebox.view.anim.render.info.RotateAnimInfo;
import com.netease.bluebox.view.anim.render.info.ScaleAnimInfo;
import com.netease.bluebox.view.anim.render.info.TintAnimInfo;

import java.util.ArrayList;
import java.util.List;

import unnamed.CommonUtils;
import unnamed.VectorDrawableUtils;

/**
 * 通过向量图形绘制的动图播放器
 *
 */
public class PraiseRenderer extends KzAnimRender {

    private final static Interpolator MATERIAL_INTERPOLATOR = new FastOutSlowInInterpolator();
    private final static Interpolator LINEAR_INTERPOLATOR = new LinearInterpolator();
    private final static Interpolator DECELERATE_INTERPOLATOR = new DecelerateInterpolator();
    private final static Interpolator ACCELERATE_INTERPOLATOR = new AccelerateInterpolator();
    private final static Interpolator FASTOUTLINEARIN_INTERPOLATOR = new FastOutLinearInInterpolator();
    private final static ArgbEvaluator ARGB_EVALUATOR =  new ArgbEvaluator();

    /**
     * Loaded once in init. Its intrinsic size, cached in the two fields below, is both the drawing
     * rect and the basis for centring in draw.
     */
    private VectorDrawableCompat mDrawable;
    private int mDrawableWidth;
    private int mDrawableHeight;

    /**
     * Keyframe lists rebuilt by reset. Keep each sorted by ascending mStart, because computeRender
     * searches backwards from the second-to-last entry and also reads the entry after the one it
     * finds.
     */
    private final List<ScaleAnimInfo> mScaleAnim = new ArrayList<>();
    private final List<RotateAnimInfo> mRotateAnim = new ArrayList<>();
    private final List<TintAnimInfo> mTintAnim = new ArrayList<>();

    /**
     * Current frame values, written by computeRender and read by draw. The defaults draw the icon
     * unrotated, at full size and fully opaque.
     */
    private float mCurrentScaleX = 1.0f;
    private float mCurrentScaleY = 1.0f;
    private float mCurrentRotate = 0.0f;
    /**
     * 0 means no tint has been computed yet, and in that case draw leaves the drawable's tint
     * unchanged.
     */
    private int mCurrentTint = 0;
    private int mCurrentAlpha = 255;

    public PraiseRenderer(Context context) {
        super(context);
        init(context);
        // mAnimatorListener is a field initializer, so it has already run at this point even
        // though it is declared further down.
        addRenderListener(mAnimatorListener);
    }

    /*
     * 初始化基本内容
     */
    @Override
    protected void reset() {
        // 可以动态生成动画值，但是这里直接写死
        mScaleAnim.clear();
        // Times are milliseconds from the start: the icon holds full size until 168, shrinks to
        // 0.75 by 462, grows back to 1.0 at 588 and holds there to the end.
        mScaleAnim.add(new ScaleAnimInfo(0, 1.0f, 1.0f));
        mScaleAnim.add(new ScaleAnimInfo(168, 1.0f, 1.0f));
        mScaleAnim.add(new ScaleAnimInfo(462, 0.75f, 0.75f));
        mScaleAnim.add(new ScaleAnimInfo(588, 1.0f, 1.0f));

        mRotateAnim.clear();
        // Tilts to -30 degrees by 462, swings to 15 by 588 and settles at 0 at 714, which leaves
        // the last 42 ms of the 756 ms run still.
        mRotateAnim.add(new RotateAnimInfo(0, 0f));
        mRotateAnim.add(new RotateAnimInfo(168, 0f));
        mRotateAnim.add(new RotateAnimInfo(462, -30f));
        mRotateAnim.add(new RotateAnimInfo(588, 15f));
        mRotateAnim.add(new RotateAnimInfo(714, 0f));

        mTintAnim.clear();
        // Fades from the secondary to the primary icon colour over the first 588 ms, then holds.
        mTintAnim.add(new TintAnimInfo(0,
                AppContext.getInstance().getResources().getColor(R.color.ColorIconSecondary)));
        mTintAnim.add(new TintAnimInfo(588,
                AppContext.getInstance().getResources().getColor(R.color.ColorIconPrimary)));
    }

    /*
     * 动画参数
     */
    @Override
    protected void initParams(Context context) {
        super.initParams(context);
        // Total length in milliseconds. computeRender converts progress percentages into times
        // against this value, and every keyframe time must fall inside it.
        mDuration = 756;
        mWidth = CommonUtils.dpToPx(context, 20.0f);
        mHeight = CommonUtils.dpToPx(context, 20.0f);
    }

    /**
     * Called from the constructor after super(context), so the drawable and its size exist before
     * any draw.
     */
    private void init(Context context) {
        mDrawable = VectorDrawableUtils.getVector(R.drawable.icon_60_praise);
        mDrawableWidth = mDrawable.getIntrinsicWidth();
        mDrawableHeight = mDrawable.getIntrinsicHeight();
    }

    @Override
    protected void draw(Canvas canvas, Rect bounds) {
        // Saving and then restoring to this count keeps the translate, rotate and scale below from
        // carrying over into whatever draws on the canvas next.
        int sc = canvas.save();

        // 居中显示
        canvas.translate(bounds.centerX() - mDrawableWidth / 2,
                bounds.centerY() - mDrawableHeight / 2);

        // Rotation and scale both pivot on the point (16, 33) in the drawable's own coordinates.
        // They are applied after the translate, so the pivot moves with the centred icon.
        canvas.rotate(mCurrentRotate, 16.0f, 33.0f);
        canvas.scale(mCurrentScaleX, mCurrentScaleY, 16.0f, 33.0f); //缩放时旋转中心在向量图中的位置
        if (mCurrentTint != 0)
            mDrawable.setTint(mCurrentTint);
        // Alpha from setAlpha is applied again on every frame, so the latest value takes effect at
        // the next draw.
        mDrawable.setAlpha(mCurrentAlpha);
        // 这里应该相对坐标
        mDrawable.setBounds(new Rect(0, 0, mDrawableWidth, mDrawableHeight));
        mDrawable.draw(canvas);

        canvas.restoreToCount(sc);
    }

    @Override
    protected void computeRender(float renderProgressPercent) {
        // At or past 100 percent nothing is recomputed, so the values from the last earlier frame
        // stay on screen.
        if (renderProgressPercent >= 100)
            return;
        // Converts progress percent to milliseconds, for example 50 percent of 756 gives 378.
        long curTime = (long) ((mDuration * renderProgressPercent) / 100);
        int i;

        // Scale
        ScaleAnimInfo scaleInfo = mScaleAnim.get(mScaleAnim.size() - 1);
        // Past the last keyframe the final value is held. Otherwise the two keyframes around
        // curTime are interpolated.
        if (curTime >= scaleInfo.mStart) {
            mCurrentScaleX = scaleInfo.mScaleX;
            mCurrentScaleY = scaleInfo.mScaleY;
        } else {
            // Walks back from the second-to-last keyframe until it finds one that starts at or
            // before curTime, stopping at index 0. For curTime 300 it passes 462 and stops at 168,
            // so the segment runs from 168 to 462.
            for (i = mScaleAnim.size() - 2;
                 i > 0 && mScaleAnim.get(i).mStart > curTime;
                 --i);
            final ScaleAnimInfo startAnim = mScaleAnim.get(i);
            final ScaleAnimInfo endAnim = mScaleAnim.get(++i);
            // p is the fraction of the segment already elapsed, worked out in percent units. With
            // progress 39.68 (300 ms), start 22.22 (168 ms) and span 38.89 (294 ms), p is about
            // 0.449, and the scale becomes 1.0 + 0.449 * (0.75 - 1.0), about 0.888.
            final float p = (LINEAR_INTERPOLATOR.getInterpolation(renderProgressPercent)
                    - startAnim.mStart * 100.0f / mDuration)
                    / ((endAnim.mStart - startAnim.mStart) * 100.0f / mDuration);

            mCurrentScaleX = startAnim.mScaleX +
                    p * (endAnim.mScaleX - startAnim.mScaleX);
            mCurrentScaleY = startAnim.mScaleY +
                                p * (endAnim.mScaleY - startAnim.mScaleY);
        }

        // Rotate
        RotateAnimInfo rotateInfo = mRotateAnim.get(mRotateAnim.size() - 1);
        if (curTime >= rotateInfo.mStart) {
            mCurrentRotate = rotateInfo.mDegree;
        } else {
            // Same backward search. At curTime 500 it stops at 462, so the angle moves from -30
            // toward 15 with p = 38/126, about 0.30, which gives about -16.4 degrees.
            for (i = mRotateAnim.size() - 2;
                 i > 0 && mRotateAnim.get(i).mStart > curTime;
                 --i);
            final RotateAnimInfo startAnim = mRotateAnim.get(i);
            final RotateAnimInfo endAnim = mRotateAnim.get(++i);
            final float p = (LINEAR_INTERPOLATOR.getInterpolation(renderProgressPercent)
                    - startAnim.mStart * 100.0f / mDuration)
                    / ((endAnim.mStart - startAnim.mStart) * 100.0f / mDuration);

            mCurrentRotate = startAnim.mDegree +
                    p * (endAnim.mDegree - startAnim.mDegree);
        }

        // Tint
        TintAnimInfo tintInfo = mTintAnim.get(mTintAnim.size() - 1);
        if (curTime >= tintInfo.mStart) {
            mCurrentTint = tintInfo.mColor;
        } else {
            // There are only two tint keyframes, so the loop starts at index 0 and never moves,
            // and every time before 588 blends between those two.
            for (i = mTintAnim.size() - 2;
                 i > 0 && mTintAnim.get(i).mStart > curTime;
                 --i);
            final TintAnimInfo startAnim = mTintAnim.get(i);
            final TintAnimInfo endAnim = mTintAnim.get(++i);
            final float p = (LINEAR_INTERPOLATOR.getInterpolation(renderProgressPercent)
                    - startAnim.mStart * 100.0f / mDuration)
                    / ((endAnim.mStart - startAnim.mStart) * 100.0f / mDuration);

            // ArgbEvaluator blends the two colours channel by channel; at 294 ms p is 0.5.
            mCurrentTint = (Integer) ARGB_EVALUATOR.evaluate(p, startAnim.mColor, endAnim.mColor);
        }
    }

    @Override
    protected void setAlpha(int alpha) {
        mCurrentAlpha = alpha;
    }

    @Override
    protected void setColorFilter(ColorFilter cf) {
    }

    /**
     * Registered in the constructor. Its repeat callback only defers to the adapter, so it changes
     * no renderer state.
     */
    private final Animator.AnimatorListener mAnimatorListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationRepeat(Animator animation) {
            super.onAnimationRepeat(animation);
        }
    };
}
