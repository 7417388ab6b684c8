// Stand-in for MPAndroidChart (com.github.mikephil.charting, not served by any registry): an axis: its range, how many labels and how they are written.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

/**
 * MPAndroidChart takes the axis range from the data unless setAxisMinimum or setAxisMaximum fixes
 * it; here the range is 0 to 100 until set, whatever the data.
 */
public abstract class AxisBase extends ComponentBase {

    private IAxisValueFormatter valueFormatter;
    private int labelCount = 6;
    private boolean forceLabels;
    private boolean drawLabels = true;
    private float axisMinimum = 0f;
    private float axisMaximum = 100f;

    public void setValueFormatter(IAxisValueFormatter valueFormatter) {
        this.valueFormatter = valueFormatter;
    }

    /** The label of value: from the formatter, else the value itself. */
    public String getFormattedLabel(float value) {
        // A null formatter gives String.valueOf here, whereas MPAndroidChart's getValueFormatter
        // supplies a default formatter; MPAndroidChart's getFormattedLabel also takes an entry
        // index, not a value.
        return valueFormatter != null ? valueFormatter.getFormattedValue(value, this) : String.valueOf(value);
    }

    public void setLabelCount(int count, boolean force) {
        // Counts below 2 are raised to 2 but nothing is capped, unlike MPAndroidChart, which also
        // caps the count at 25.
        labelCount = Math.max(2, count);
        forceLabels = force;
    }

    public int getLabelCount() {
        return labelCount;
    }

    public boolean isForceLabelsEnabled() {
        return forceLabels;
    }

    public void setDrawLabels(boolean drawLabels) {
        this.drawLabels = drawLabels;
    }

    public boolean isDrawLabelsEnabled() {
        return drawLabels;
    }

    public void setAxisMinimum(float min) {
        axisMinimum = min;
    }

    public float getAxisMinimum() {
        return axisMinimum;
    }

    public void setAxisMaximum(float max) {
        axisMaximum = max;
    }

    public float getAxisMaximum() {
        return axisMaximum;
    }
}
