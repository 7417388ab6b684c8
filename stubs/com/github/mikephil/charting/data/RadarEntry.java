// Stand-in for MPAndroidChart (com.github.mikephil.charting, not served by any registry): one value of a radar data set (one corner).
package com.github.mikephil.charting.data;

/**
 * Keeps only the value; MPAndroidChart's RadarEntry extends Entry and returns its y as the value.
 */
public class RadarEntry {

    private final float value;

    public RadarEntry(float value) {
        this.value = value;
    }

    public float getValue() {
        return value;
    }
}
