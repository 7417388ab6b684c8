/*
 * Draws one to four grey person figures side by side and sizes itself from how many there are.
 * setPeopleNumber and setMode clamp the count, then ask for a new layout and a redraw. onMeasure
 * asks for 12dp figures 2dp apart, and onDraw scales the figures to the height the view actually
 * gets.
 */
package com.netease.bluebox.score.singlebattle;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A battle's mode as a row of player figures: one for solo, two for duo, four for a squad.
 */
public class BattleModeView extends View {

    private static final int MAX_PEOPLE = 4;

    /**
     * The paint and the rectangle are reused by every onDraw, so drawing allocates nothing.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bodyRect = new RectF();
    private int peopleNumber = 1;

    public BattleModeView(Context context) {
        this(context, null);
    }

    public BattleModeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BattleModeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setColor(Color.LTGRAY);
    }

    /**
     * Numbers below 1 show one figure and numbers above 4 show four.
     */
    public void setPeopleNumber(int peopleNumber) {
        this.peopleNumber = Math.max(1, Math.min(MAX_PEOPLE, peopleNumber));
        // The measured width depends on the count, so a layout pass is needed as well as a redraw.
        requestLayout();
        invalidate();
    }

    /**
     * Game type 1 is solo and 2 is duo; any other type is a squad, as the score list shows it.
     */
    public void setMode(int gameType) {
        setPeopleNumber(gameType == 1 ? 1 : gameType == 2 ? 2 : MAX_PEOPLE);
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float size = dp(12);
        float gap = dp(2);
        // With density 2 and four figures: 4 × 24 + 3 × 4 = 108 px, plus the horizontal padding;
        // resolveSize then applies the parent's limits.
        int width = (int) (getPaddingLeft() + getPaddingRight() + peopleNumber * size + (peopleNumber - 1) * gap);
        int height = (int) (getPaddingTop() + getPaddingBottom() + size);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = getHeight() - getPaddingTop() - getPaddingBottom();
        // Nothing is drawn when the padding leaves no height.
        if (size <= 0) {
            return;
        }
        // A sixth of the figure size, which matches onMeasure's 2dp gap when the height is the
        // measured 12dp.
        float gap = size / 6;
        float top = getPaddingTop();
        for (int i = 0; i < peopleNumber; i++) {
            float left = getPaddingLeft() + i * (size + gap);
            // head: a circle on the upper part, body: a half-rounded block below it
            canvas.drawCircle(left + size / 2, top + size * 0.25f, size * 0.22f, paint);
            bodyRect.set(left + size * 0.1f, top + size * 0.52f, left + size * 0.9f, top + size * 1.3f);
            canvas.save();
            // The body rectangle reaches down to 1.3 × size, so clipping to the figure's square
            // cuts off its lower rounded corners and leaves a flat base. save and restore keep the
            // clip from reaching the next figure.
            canvas.clipRect(left, top, left + size, top + size);
            canvas.drawRoundRect(bodyRect, size * 0.35f, size * 0.35f, paint);
            canvas.restore();
        }
    }
}
