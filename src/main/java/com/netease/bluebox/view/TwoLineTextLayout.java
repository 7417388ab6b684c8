/*
 * Two stacked text lines plus an optional suffix, inflated from two_line_text_layout into this
 * LinearLayout. Callers set both lines at once and can size each line separately.
 */
package com.netease.bluebox.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netease.bluebox.R;

public class TwoLineTextLayout extends LinearLayout {

    private TextView firstLine;
    private TextView secondLine;
    private TextView suffixView;

    public TwoLineTextLayout(Context context) {
        super(context);
        init(context);
    }

    public TwoLineTextLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TwoLineTextLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // Inflates with this view as the root, so the layout's views become its children and
        // findViewById can find them by id.
        LayoutInflater.from(context).inflate(R.layout.two_line_text_layout, this);
        firstLine = (TextView) findViewById(R.id.textView1);
        secondLine = (TextView) findViewById(R.id.textView2);
        suffixView = (TextView) findViewById(R.id.textView_suffix);
        // The suffix starts GONE and takes no space until setSuffix is called.
        suffixView.setVisibility(GONE);
    }

    public void setText(String text1, String text2) {
        firstLine.setText(text1);
        secondLine.setText(text2);
    }

    public void setSuffix(String suffix) {
        suffixView.setText(suffix);
        // The suffix is shown even when it is null or empty, and nothing in this class hides it
        // again.
        suffixView.setVisibility(VISIBLE);
    }

    /**
     * mode is a TypedValue unit such as COMPLEX_UNIT_SP or COMPLEX_UNIT_PX, and size is read in
     * that unit.
     */
    public void setFirstLineTextSize(int mode, float size) {
        firstLine.setTextSize(mode, size);
    }

    public void setSecondLineTextSize(int mode, float size) {
        secondLine.setTextSize(mode, size);
    }

    /**
     * Both sizes in pixels, as from getDimensionPixelSize: size1 for the first line, size2 for the
     * second.
     */
    public void setTextSize(int size1, int size2) {
        setFirstLineTextSize(TypedValue.COMPLEX_UNIT_PX, size1);
        setSecondLineTextSize(TypedValue.COMPLEX_UNIT_PX, size2);
    }

}
