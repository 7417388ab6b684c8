/*
 * Tints the image from a color state list. The list comes either from the XML attribute or from
 * setColorFilter(ColorStateList). Whenever the view's drawable state changes, for example to
 * pressed or selected, the color matching the new state becomes the image's color filter.
 */
package com.netease.bluebox.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.netease.bluebox.R;

/**
 * An ImageView whose color filter follows a state-dependent tint list.
 */
public class KzTintableImageView extends ImageView {
    private ColorStateList tintList;

    public KzTintableImageView(Context context) {
        super(context);

    }

    public KzTintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readTintAttributes(context, attrs, 0);
    }

    public KzTintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readTintAttributes(context, attrs, defStyleAttr);
    }

    private void readTintAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.KzTintableImageView,
                defStyleAttr, 0);
        // A tint is installed only when the attribute is set; without it the view behaves like a
        // plain ImageView.
        if (a.hasValue(0)) {
            tintList = a.getColorStateList(0);
            if (tintList != null) {
                updateTintFilter();
            }
        }
        a.recycle();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // A non-stateful list gives the same color in every state, so it is not applied again.
        if (tintList != null && tintList.isStateful()) {
            updateTintFilter();
        }
    }

    public void setColorFilter(ColorStateList tint) {
        tintList = tint;
        super.setColorFilter(tintList.getColorForState(getDrawableState(), 0));
    }

    private void updateTintFilter() {
        // Falls back to color 0 when no state in the list matches.
        setColorFilter(tintList.getColorForState(getDrawableState(), 0));
    }
}
