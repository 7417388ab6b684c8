/*
 * Button that, on each draw, centers its text and right-side compound drawable together by giving
 * both sides equal padding, and puts the earlier paddings back once the right drawable is removed.
 */
package com.netease.bluebox.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;

public class DrawableRightCenterButton extends Button {

    /**
     * Paddings in use before centering started; 0 means nothing has been saved yet.
     */
    private int savedRightPadding = 0;
    private int savedLeftPadding = 0;

    public DrawableRightCenterButton(Context context) {
        super(context);
    }

    public DrawableRightCenterButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DrawableRightCenterButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Centering is recomputed before each draw, so it follows changes in text and width.
        centerContent();
        super.onDraw(canvas);
    }

    public void centerContent() {
        Drawable drawables[] = getCompoundDrawables();
        if (drawables != null) {
            Drawable rightDrawable = drawables[2];
            if (rightDrawable != null) {
                String text = getText().toString();
                float textWidth = getPaint().measureText(text);
                int drawablePadding = getCompoundDrawablePadding();
                int drawableWidth = 0;
                drawableWidth = rightDrawable.getIntrinsicWidth();
                // Example: a width of 200 with text 40 px wide, a 24 px drawable and drawable
                // padding 8 gives a body of 72, so c = (200 - 72) / 2 = 64 on each side.
                float bodyWidth = textWidth + drawableWidth + drawablePadding;
                int c = (int) ((getWidth() - bodyWidth) / 2);
                // Saved only on the first centering pass, so later passes, which see the centered
                // padding, do not overwrite the saved values.
                if (savedRightPadding <= 0) {
                    savedRightPadding = getPaddingRight();
                }
                if (savedLeftPadding <= 0) {
                    savedLeftPadding = getPaddingLeft();
                }
                setPadding(c, getPaddingTop(), c, getPaddingBottom());
            } else {
                // Puts the saved paddings back and resets them to 0, so a later right drawable
                // saves them afresh.
                setPadding(savedLeftPadding, getPaddingTop(), savedRightPadding, getPaddingBottom());
                savedRightPadding = 0;
                savedLeftPadding = 0;
            }
        }
    }

}
