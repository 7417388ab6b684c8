// Stand-in for MPAndroidChart (com.github.mikephil.charting, not served by any registry): the axis around the radar (one label per corner).
package com.github.mikephil.charting.components;

/**
 * Lacks MPAndroidChart's XAxis position, label rotation and spacing settings.
 */
public class XAxis extends AxisBase {
}
