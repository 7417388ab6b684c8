/*
 * Configures an MPAndroidChart radar chart for five fixed stat axes on a 0–100 scale. It sets the
 * web colours and a fixed y range, and turns off touch, rotation, legend and description. setData
 * clamps each value into 0–100, keeps the clamped values for the axis labels, and draws them as
 * one filled data set. Each axis label shows its name and its stored value on two lines.
 */
package com.netease.bluebox.view;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.charts.RadarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;

import java.util.ArrayList;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IRadarDataSet;
import com.github.mikephil.charting.data.RadarData;
import com.github.mikephil.charting.data.RadarDataSet;
import com.github.mikephil.charting.data.RadarEntry;

/*
* Description: 雷达图
*/
public class RadarView extends RadarChart {
    public RadarView(Context context) {
        super(context);
        init();
    }

    public RadarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RadarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void init() {
        super.init();
        // The list is created in init(), which runs from the constructors, because the formatter
        // needs it before the field initializers have run.
        values = new ArrayList<>(5);

        getDescription().setEnabled(false);
        setWebLineWidth(1f);
        setWebColor(getResources().getColor(com.netease.bluebox.R.color.new_color_box_1_40alpha));
        setWebLineWidthInner(1f);
        setWebColorInner(getResources().getColor(com.netease.bluebox.R.color.new_color_box_1_40alpha));
        setWebLineWidthOuter(2f);
        setWebColorOuter(getContext().getResources().getColor(com.netease.bluebox.R.color.new_color_box_1));
        setWebAlpha(40);

        setDrawMarkers(false);
        setRotationEnabled(false);
        setTouchEnabled(false);


        // The axis labels take their numbers from values, so they show whatever setData last
        // stored.
        XAxis xAxis = getXAxis();
        xAxis.setTextSize(10f);
        xAxis.setTextColor(getResources().getColor(com.netease.bluebox.R.color.new_color_3));
        xAxis.setYOffset(0f);
        xAxis.setXOffset(0f);
        xAxis.setValueFormatter(new IAxisValueFormatter() {
            private String[] labels = new String[]{"存活", "获胜率", "Rating", "战斗", "稳定率"};
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // The x value wraps onto the five labels; an index with no stored value shows 0.0,
                // as index 3 does when three values are stored.
                int index = ((int) value) % labels.length;
                float num = 0;
                if (index < values.size()) {
                    num = values.get(index);
                }
                return labels[index] + '\n' + String.valueOf(num);
            }
        });

        YAxis yAxis = getYAxis();
        // Three gridline levels are forced to even spacing over the fixed range, giving 0, 50 and
        // 100; their labels are hidden.
        yAxis.setLabelCount(3, true);
        yAxis.setDrawLabels(false);
        // The fixed range matches the clamping in setData, so a value of 100 reaches the outer
        // web.
        yAxis.setAxisMinimum(0f);
        yAxis.setAxisMaximum(100f);

        getLegend().setEnabled(false);

        invalidate();
    }

    /**
     * Has no initializer, so the list assigned in init() during super construction is not reset to
     * null afterwards.
     */
    private ArrayList<Float> values;

    /**
     * 传入的数字范围限制在0-100间
     */
    public void setData(ArrayList<Float> data) {
        // A null list leaves the chart and labels as they were.
        if (data == null) {
            return;
        }
        ArrayList<RadarEntry> entries = new ArrayList<>();

        values.clear();
        // For example, [-5, 42, 130] becomes 0, 42 and 100, both for drawing and for the labels.
        for (Float num : data) {
            if (num < 0) {
                num = 0f;
            } else if (num > 100) {
                num = 100f;
            }
            entries.add(new RadarEntry(num));
            values.add(num);
        }

        // The label is null because the legend is off.
        RadarDataSet dataSet = new RadarDataSet(entries, null);
        dataSet.setColor(getResources().getColor(com.netease.bluebox.R.color.new_color_box_1_40alpha));

        dataSet.setFillDrawable(getResources().getDrawable(com.netease.bluebox.R.drawable.radar_fill_bg));
        dataSet.setDrawFilled(true);
        dataSet.setLineWidth(1f);
        dataSet.setDrawValues(false);

        ArrayList<IRadarDataSet> dataSets = new ArrayList<>();
        dataSets.add(dataSet);


        RadarData rdata = new RadarData(dataSets);

        // Calls the inherited overload that takes ChartData, which replaces the chart's data.
        setData(rdata);
    }

}
