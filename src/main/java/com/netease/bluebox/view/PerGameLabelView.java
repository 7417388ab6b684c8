/*
 * A per-game label whose look depends on its text. setGameLabel picks one of two modes. The
 * champion text gets a drawable background, and onMeasure then sets the width from the drawable's
 * aspect ratio and a left padding proportional to that width. Any other text gets a fill color,
 * and onDraw paints a slanted parallelogram in it behind the text.
 */
package com.netease.bluebox.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.netease.bluebox.R;

import unnamed.CommonUtils;

public class PerGameLabelView extends AppCompatTextView {
    private Paint paint;
    private Path path;

    private boolean champion;
    /**
     * Drawable width divided by height, set and read only in champion mode.
     */
    private float aspectRatio;

    public PerGameLabelView(Context context) {
        super(context);
        init();
    }

    public PerGameLabelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PerGameLabelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        champion = false;

        paint = new Paint();
        paint.setAntiAlias(true);
        path = new Path();
        path.setFillType(Path.FillType.WINDING);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // For example, a 120 by 40 drawable gives a ratio of 3.0, so a measured height of 20
        // becomes a width of 60 and the left padding becomes round(60 * PADDING_RATIO).
        if (champion) {
            int height = getMeasuredHeight();
            int width = Math.round(height * aspectRatio);
            if (width != getMeasuredWidth()) {
                setMeasuredDimension(width, height);
            }
            int paddingLeft = Math.round(width * getPaddingRatio());
            // setPadding is called only when the value changes, since changing padding requests
            // another layout pass.
            if (paddingLeft != getPaddingLeft()) {
                setPadding(paddingLeft, 0, CommonUtils.dpToPx(7.0F), CommonUtils.dpToPx(1.0F));
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!champion) {
            // slanted parallelogram behind the text
            int deltaX = (int) Math.round(getHeight() / Math.tan(SLOPE_ANGLE));
            // deltaX is the horizontal run of each slanted side, with SLOPE_ANGLE taken as radians
            // by Math.tan. With a width of 50 and a deltaX of 6, the corners are (0,h), (44,h),
            // (50,0) and (6,0).
            path.reset();
            path.moveTo(0, getHeight());
            path.lineTo(getWidth() - deltaX, getHeight());
            path.lineTo(getWidth(), 0);
            path.lineTo(deltaX, 0);
            path.close();

            canvas.drawPath(path, paint);
        }
        // The shape is drawn before super.onDraw so the text lands on top of it.
        super.onDraw(canvas);
    }

    public void setGameLabel(String text, int index) {
        setText(text);
        // A null text clears the background but leaves champion and padding as they were.
        if (text == null) {
            setBackground(null);
        } else {
            champion = isChampionLabel(text);
            if (champion) {
                Drawable drawable = getLabelDrawable(text);
                setBackground(drawable);
                // getLabelDrawable returns non-null for exactly the text isChampionLabel accepts,
                // so the drawable here is never null.
                aspectRatio = getDrawableAspectRatio(drawable);
            } else {
                int color = getLabelColor(text, index);
                paint.setColor(color);
                setBackground(null);
            }

            if (champion) {
                setPadding(0, 0, CommonUtils.dpToPx(7.0F), CommonUtils.dpToPx(1.0F));
            } else {
                setPadding(CommonUtils.dpToPx(8.0F), 0, CommonUtils.dpToPx(7.0F), CommonUtils.dpToPx(1.0F));
            }
        }
    }

    private boolean isChampionLabel(String value) {
        switch (value) {
            case "夺冠":
                return true;
            default:
                return false;
        }
    }

    public boolean isChampion() {
        return champion;
    }

    private Drawable getLabelDrawable(String text) {
        switch (text) {
            case "夺冠":
                return getResources().getDrawable(R.drawable.label_1);
            default:
                return null;
        }
    }

    private int getLabelColor(String value, int index) {
        switch (value) {
            case "无敌":
                return getResources().getColor(R.color.new_color_box_label_wd);
            case "前十":
                return getResources().getColor(R.color.new_color_box_label_qs);
            case "尽力":
                return getResources().getColor(R.color.new_color_box_label_jl);
            default:
                // Texts without a fixed color are colored by index 0 to 5, and larger or negative
                // indexes reuse color 5.
                switch (index) {
                    case 0:
                        return getResources().getColor(R.color.new_color_box_label_0);
                    case 1:
                        return getResources().getColor(R.color.new_color_box_label_1);
                    case 2:
                        return getResources().getColor(R.color.new_color_box_label_2);
                    case 3:
                        return getResources().getColor(R.color.new_color_box_label_3);
                    case 4:
                        return getResources().getColor(R.color.new_color_box_label_4);
                    case 5:
                        return getResources().getColor(R.color.new_color_box_label_5);
                    default:
                        return getResources().getColor(R.color.new_color_box_label_5);
                }
        }
    }

    private float getDrawableAspectRatio(Drawable drawable) {
        return 1f * drawable.getIntrinsicWidth() / drawable.getIntrinsicHeight();
    }

    private float getPaddingRatio() {
        return PADDING_RATIO;
    }

    private final static double SLOPE_ANGLE = 1.2636183784438946;
    private final static float PADDING_RATIO = 0.39869282F;
}
