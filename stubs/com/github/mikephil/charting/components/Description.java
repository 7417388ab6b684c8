// Stand-in for MPAndroidChart (com.github.mikephil.charting, not served by any registry): the chart's
// description (no text is ever given to it here, so nothing of it is drawn).
package com.github.mikephil.charting.components;

/**
 * There is no text, position or alignment here, unlike MPAndroidChart's Description (setText,
 * setPosition, setTextAlign).
 */
public class Description extends ComponentBase {
}
