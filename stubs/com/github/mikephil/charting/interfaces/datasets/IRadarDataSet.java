// Stand-in for MPAndroidChart (com.github.mikephil.charting, not served by any registry): what the radar chart reads of a data set.
package com.github.mikephil.charting.interfaces.datasets;

import android.graphics.drawable.Drawable;

import com.github.mikephil.charting.data.RadarEntry;

/**
 * MPAndroidChart's IRadarDataSet extends ILineRadarDataSet and has more, such as the
 * highlight-circle getters; only these are declared here.
 */
public interface IRadarDataSet {

    int getEntryCount();

    RadarEntry getEntryForIndex(int index);

    String getLabel();

    int getColor();

    Drawable getFillDrawable();

    boolean isDrawFilledEnabled();

    float getLineWidth();

    boolean isDrawValuesEnabled();
}
