// Stand-in for MPAndroidChart (com.github.mikephil.charting, not served by any registry): the radar's value axis, from centre to rim.
package com.github.mikephil.charting.components;

/**
 * Lacks MPAndroidChart's AxisDependency and its other value-axis settings.
 */
public class YAxis extends AxisBase {
}
