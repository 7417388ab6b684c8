/*
 * Tint keyframe giving the packed ARGB colour to reach at its start time.
 */
package com.netease.bluebox.view.anim.render.info;

public class TintAnimInfo extends AnimInfo{
    public int mColor = 0;

    public TintAnimInfo(final long start, final int color) {
        super(TYPE_ROTATE, start);
        mColor = color;
    }
}
