/*
 * Scale keyframe giving the horizontal and vertical factors to reach at its start time; 1.0 on
 * both axes means original size.
 */
package com.netease.bluebox.view.anim.render.info;

public class ScaleAnimInfo extends AnimInfo{
    public float mScaleX = 1.0f;
    public float mScaleY = 1.0f;

    public ScaleAnimInfo(final long start,
                         final float scaleX,
                         final float scaleY) {
        super(TYPE_SCALE, start);
        mScaleX = scaleX;
        mScaleY = scaleY;
    }
}
