// Stand-in for MPAndroidChart (com.github.mikephil.charting, not served by any registry): the legend (each data set's label and colour), drawn at the chart's bottom left when enabled.
package com.github.mikephil.charting.components;

/**
 * None of MPAndroidChart's own Legend settings (entries, form, alignment, orientation) exist here,
 * only ComponentBase's.
 */
public class Legend extends ComponentBase {
}
