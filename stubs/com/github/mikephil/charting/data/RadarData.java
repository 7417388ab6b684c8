// Stand-in for MPAndroidChart (com.github.mikephil.charting, not served by any registry): the data sets a radar chart draws.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IRadarDataSet;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike MPAndroidChart's RadarData, a ChartData subclass, this keeps no y-range and no corner
 * labels, only the sets and their largest entry count.
 */
public class RadarData {

    private final List<IRadarDataSet> dataSets;

    public RadarData(List<IRadarDataSet> dataSets) {
        this.dataSets = dataSets != null ? dataSets : new ArrayList<IRadarDataSet>();
    }

    public List<IRadarDataSet> getDataSets() {
        return dataSets;
    }

    /** Corners of the radar: the most entries of any set. */
    public int getMaxEntryCount() {
        int count = 0;
        for (IRadarDataSet set : dataSets) {
            count = Math.max(count, set.getEntryCount());
        }
        return count;
    }
}
