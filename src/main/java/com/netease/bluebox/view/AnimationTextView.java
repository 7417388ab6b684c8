/*
 * Draws a string one character at a time so that changed characters can roll vertically. Each
 * Glyph holds its own character, colour, x, y and alpha. Glyphs are keyed by position counted from
 * the right end (1 is the last character), so setText and setAnimatedText match old and new
 * characters by their distance from the end. setAnimatedText moves each replaced glyph up while
 * fading it out and brings its replacement up from below, driving every moving glyph with one 500
 * ms ValueAnimator. finishAnimation then removes the outgoing glyphs. The animating flag drops a
 * second animated change while one runs and stops setTextColor from recolouring glyphs mid-run.
 */
package com.netease.bluebox.view;

import android.animation.IntEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.netease.bluebox.AppContext;
import com.netease.bluebox.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import unnamed.CommonUtils;

public class AnimationTextView extends View {

    public void setTypeface(Typeface tf) {
        if (paint != null) {
            paint.setTypeface(tf);
        }
    }

    /**
     * One drawn character. startY and targetY of -1 mark a glyph that is not moving, and entering
     * marks a glyph added by an animated change so that finishAnimation keeps it.
     */
    class Glyph {
        public char character;
        public int color;
        public float x;
        public float y;
        public int alpha;
        public int startAlpha;
        public int targetAlpha;
        public int position;
        /**
         * The value -1 means no vertical animation is active; the update listener skips a glyph
         * whose startY is -1.
         */
        public float targetY = -1;
        public float startY = -1;
        public boolean entering = false;

        private Glyph() {
        }
    }

    private Paint paint;
    private String text = "";
    private int textColor;
    private int baseline;
    private int textSize;

    private boolean animating = false;

    protected List<Glyph> glyphs = new ArrayList<Glyph>();

    public AnimationTextView(Context context) {
        super(context);

        init(null);
    }

    public AnimationTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(attrs);
    }

    public AnimationTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(attrs);
    }

    private void init(AttributeSet attrs) {
        paint = new Paint();
        paint.setAntiAlias(true);
        // The default size is 12 multiplied by the display density, for example 36 px at density
        // 3.
        paint.setTextSize(12 * this.getResources().getDisplayMetrics().density);
        paint.setColor(getResources().getColor(R.color.ColorTextSwitchOff));

        if (null != attrs) {
            TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.AnimationTextView);

            // Indices 0, 1 and 2 are read as a dimension, a colour and a text, so they must follow
            // the order of the AnimationTextView styleable.
            textSize = array.getDimensionPixelSize(0, CommonUtils.dpToPxDefault(12));
            setTextSize(textSize);

            textColor = array.getColor(1, getResources().getColor(R.color.ColorTextSwitchOff));
            setTextColor(textColor);

            // When the attribute is absent this is null, which setText ignores, so the text stays
            // empty.
            String txt = (String) array.getText(2);
            setText(txt);

            array.recycle();
        } else {
            // Without attributes only the fields are set; the paint keeps the size and colour
            // assigned above.
            textColor = getResources().getColor(R.color.ColorTextSwitchOff);
            textSize = CommonUtils.dpToPxDefault(12);
        }
    }

    public void setTextSize(int size) {
        textSize = size;
        paint.setTextSize(size);
        baseline = (int) paint.ascent();
        // Height is derived from the paint's ascent and descent, so a size change needs a new
        // measure as well as a redraw.
        requestLayout();
        postInvalidate();
    }

    public void setTextColor(int color) {
        this.textColor = color;

        // While animating, glyph colours belong to the running change, so only the field is
        // updated; glyphs created later pick it up.
        if (!animating) {
            for (Glyph glyph : glyphs) {
                glyph.color = color;
            }
        }

        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
    }

    private int measureWidth(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else {
            // Wrapped width is the full text width plus horizontal padding, capped by the spec
            // size under AT_MOST.
            result = (int) paint.measureText(text) + getPaddingLeft() + getPaddingRight();
            if (specMode == MeasureSpec.AT_MOST) {
                result = Math.min(result, specSize);
            }
        }

        return result;
    }

    private int measureHeight(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        baseline = (int) paint.ascent();
        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else {
            // Two line heights leave room for a resting line and a line above it. With padding 0,
            // ascent -30 and descent 8: exit y = 30, base y = 68, enter y = 106 (below the view)
            // and height = 38 * 2 = 76. The int cast applies to one line height before doubling.
            result = (int) (-paint.ascent() + paint.descent()) * 2 + getPaddingTop() + getPaddingBottom();
            if (specMode == MeasureSpec.AT_MOST) {
                result = Math.min(result, specSize);
            }
        }

        return result;
    }

    public void setText(String text) {
        if (text != null) {
            this.text = text;
            // Positions count from the right. A glyph already at a position just gets the new
            // character in place; a missing position gets a new glyph resting at base y.
            int position = 1;
            for (int i = text.length() - 1; i >= 0; i--) {
                boolean found = false;
                for (Glyph glyph : glyphs) {
                    if (glyph.position == position) {
                        glyph.character = text.charAt(i);
                        found = true;
                        break;
                    }
                }

                if (!found) {
                    Glyph glyph = new Glyph();
                    glyph.character = text.charAt(i);
                    glyph.color = textColor;
                    glyph.alpha = 255;
                    glyph.y = getBaseY();
                    glyph.position = position;
                    glyphs.add(glyph);
                }

                position++;
            }

            for (Glyph glyph : glyphs) {
                // x = left padding + average character width * (length - position), so position 1
                // lands in the last slot. For "123" measuring 30 px, position 1 is at padding + 20
                // and position 3 at padding + 0.
                glyph.x = (int) (getPaddingLeft() + getCharWidth() * (this.text.length() - glyph.position));
            }

            requestLayout();
            postInvalidate();
        }
    }

    private float getEnterY() {
        return getPaddingTop() - paint.ascent() * 3 + paint.descent() * 2;
    }

    private float getBaseY() {
        return getPaddingTop() - paint.ascent() * 2 + paint.descent() * 1;
    }

    private float getExitY() {
        return getPaddingTop() - paint.ascent();
    }

    private float getCharWidth() {
        // This is an average, so every character gets an equal-width slot even with a proportional
        // font.
        return paint.measureText(text) / text.length();
    }

    public void animateText(String text) {
        setAnimatedText(text, AppContext.getInstance().getResources().getColor(R.color.ColorTextSwitchOn));
    }

    public void setAnimatedText(String text, int color) {
        // A call made while an animation runs is dropped entirely, including its text, and null is
        // ignored.
        if (text != null && !animating) {
            this.text = text;
            animating = true;
            int position = 1;
            for (int i = text.length() - 1; i >= 0; i--) {
                boolean found = false;
                for (Glyph glyph : glyphs) {
                    // For a changed character, the new glyph starts at enter y and climbs to the
                    // old glyph's y, taking its x. The old glyph climbs to exit y while fading
                    // out. The break stops at the first such match.
                    if (glyph.position == position && glyph.character != text.charAt(i)) {
                        Glyph newGlyph = new Glyph();
                        newGlyph.character = text.charAt(i);
                        newGlyph.color = color;
                        newGlyph.startAlpha = 0;
                        newGlyph.alpha = 0;
                        newGlyph.targetAlpha = 255;
                        newGlyph.startY = newGlyph.y = getEnterY();
                        newGlyph.targetY = glyph.y;
                        newGlyph.x = glyph.x;
                        newGlyph.position = position;
                        newGlyph.entering = true;
                        glyphs.add(newGlyph);

                        glyph.targetY = getExitY();
                        glyph.startY = glyph.y;
                        glyph.startAlpha = 255;
                        glyph.alpha = 255;
                        glyph.targetAlpha = 0;

                        found = true;
                        break;
                    } else if (glyph.position == position) {
                        glyph.color = color;
                        found = true;
                    }
                }

                // No glyph holds this position yet because the text grew, so a new glyph fades in
                // while rising from enter y to base y.
                if (!found) {
                    Glyph glyph = new Glyph();
                    glyph.character = text.charAt(i);
                    glyph.color = color;
                    glyph.startAlpha = 0;
                    glyph.alpha = 0;
                    glyph.targetAlpha = 255;
                    glyph.startY = glyph.y = getEnterY();
                    glyph.targetY = getBaseY();
                    glyph.position = position;
                    glyph.entering = true;
                    glyphs.add(glyph);
                }

                position++;
            }

            for (Glyph glyph : glyphs) {
                glyph.x = (int) (getPaddingLeft() + getCharWidth() * (this.text.length() - glyph.position));
            }

            // Integers 1 to 100 divided by 100 give a fraction from 0.01 to 1.0. IntEvaluator
            // truncates, so startY 106, targetY 68 and fraction 0.5 give y = 87.
            ValueAnimator animator = ValueAnimator.ofInt(1, 100);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                private IntEvaluator evaluator = new IntEvaluator();

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int current = (Integer) animation.getAnimatedValue();
                    float fraction = current / 100.0f;
                    for (Glyph glyph : glyphs) {
                        if (glyph.startY != -1) {
                            glyph.y = evaluator.evaluate(fraction, (int) glyph.startY, (int) glyph.targetY);
                            glyph.alpha = evaluator.evaluate(fraction, glyph.startAlpha, glyph.targetAlpha);
                        }
                    }

                    // The final frame reports 100; this clears animating and settles the glyphs
                    // before the invalidate below draws them.
                    if (current == 100) {
                        animating = false;
                        finishAnimation();
                    }

                    invalidate();
                }
            });

            animator.setDuration(500).start();
        }
    }

    private void finishAnimation() {
        Iterator<Glyph> it = glyphs.iterator();
        while (it.hasNext()) {
            Glyph glyph = it.next();
            // Outgoing glyphs are the ones with a positive targetY and no entering flag; exit y is
            // positive because ascent is negative. All other glyphs, entering or untouched
            // (targetY -1), are reset to base y, full alpha and no motion.
            if (glyph.targetY > 0 && !glyph.entering) {
                it.remove();
            } else {
                glyph.startY = -1;
                glyph.targetY = -1;
                glyph.y = getBaseY();
                glyph.alpha = 255;
                glyph.entering = false;
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        for (int i = 0; i < glyphs.size(); i++) {
            Glyph g = glyphs.get(i);
            // setColor also sets the paint's alpha from the colour, so setAlpha must come after
            // it.
            paint.setColor(g.color);
            paint.setAlpha(g.alpha);
            canvas.drawText("" + g.character, g.x, g.y, paint);
        }
    }
}
