/*
 * Shows five horizontal bars in a vertical LinearLayout, each inflated row holding a count label
 * and a bar tinted from barColors. setRatingNumbs stores the list, finds its maximum and
 * invalidates. onDraw then calls updateBars, which writes each label and sizes each bar against
 * that maximum. Rows are filled in reverse list order.
 */
package com.netease.bluebox.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netease.bluebox.R;

import java.text.DecimalFormat;
import java.util.List;

import unnamed.CommonUtils;

public class RatingBarGraph extends LinearLayout {

    private static final int SIZE = 5;

    private TextView[] labels;
    private View[] bars;
    private List<Integer> values;
    private int maxValue = 0;
    private int maxBarWidth;
    private int minBarWidth;

    /**
     * One colour per row, top row first.
     */
    private int[] barColors = new int[]{
            R.color.ColorIconStarSSS,
            R.color.ColorIconStarS,
            R.color.ColorIconStarAA,
            R.color.ColorIconStarA,
            R.color.ColorIconStarB,
    };

    public RatingBarGraph(Context context) {
        super(context);
        initViews(context);
    }

    public RatingBarGraph(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public RatingBarGraph(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        this.setOrientation(LinearLayout.VERTICAL);
        labels = new TextView[SIZE];
        bars = new View[SIZE];
        LayoutInflater inflater = LayoutInflater.from(context);
        for (int i = 0; i < SIZE; i++) {
            View item = inflater.inflate(R.layout.item_rating_bar_ext, null);
            labels[i] = (TextView) item.findViewById(R.id.rating_number);
            bars[i] = item.findViewById(R.id.rating_bar);
            // mutate gives this row its own drawable state, so setColor tints only this bar and
            // not every drawable loaded from the same resource.
            GradientDrawable gradientDrawable = (GradientDrawable) getResources().getDrawable(R.drawable.shape_ratingbar_ret3dp).mutate();
            gradientDrawable.setColor(getResources().getColor(barColors[i]));
            bars[i].setBackgroundDrawable(gradientDrawable);
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, with the row's own height.
            LayoutParams layoutParams = new LayoutParams(-1, -2);
            layoutParams.topMargin = CommonUtils.dpToPx(1);
            this.addView(item, layoutParams);
        }
        maxBarWidth = CommonUtils.dpToPx(184);
        minBarWidth = CommonUtils.dpToPx(4);
        // A LinearLayout skips onDraw by default, and updateBars runs from onDraw, so drawing must
        // be switched on.
        setWillNotDraw(false);
    }

    public void setRatingNumbs(List<Integer> numbs) {
        values = numbs;
        // A null list leaves maxValue and the bars as they were and schedules no redraw.
        if (values != null) {
            maxValue = 0;
            for (int i = 0; i < values.size(); i++) {
                if (values.get(i) > maxValue) {
                    maxValue = values.get(i);
                }
            }
            invalidate();
        }
    }

    /**
     * The pattern "###.#" allows at most one decimal and drops a trailing zero: 1234 gives "1.2K",
     * 1000 gives "1K", 2500000 gives "2.5M" and 999 stays "999".
     */
    public String formatCount(int value) {
        double numberDouble = 1.0 * value;
        DecimalFormat decimalFormat = new DecimalFormat("###.#");
        if (value >= 1000000) {
            return decimalFormat.format(numberDouble / 1000000) + "M";
        } else if (value >= 1000) {
            return decimalFormat.format(numberDouble / 1000) + "K";
        }
        return value + "";
    }

    public void updateBars() {
        // Lists shorter than SIZE are ignored. Entries past the fifth are not shown but still
        // count toward maxValue.
        if (values != null && values.size() >= SIZE) {
            int width;
            for (int i = 0; i < SIZE; i++) {
                // Row 0 shows the fifth list entry and row 4 shows the first.
                int value = values.get(SIZE - i - 1);
                labels[i].setText(formatCount(value));
                width = minBarWidth;
                if (maxValue > 0) {
                    // The width is scaled to maxBarWidth and clamped to at least minBarWidth. With
                    // a maximum of 200, a value of 50 gets a quarter of 184 dp, which is 46 dp.
                    // When maxValue is 0, every bar stays at the minimum width.
                    width = (int) (maxBarWidth * ((float) value / maxValue));
                    if (width < minBarWidth) {
                        width = minBarWidth;
                    }
                }
                LayoutParams layoutParams = (LayoutParams) bars[i].getLayoutParams();
                layoutParams.width = width;
                bars[i].setLayoutParams(layoutParams);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        updateBars();
    }
}
