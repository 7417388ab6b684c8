/*
 * Rotation keyframe giving the angle in degrees to reach at its start time.
 */
package com.netease.bluebox.view.anim.render.info;

public class RotateAnimInfo extends AnimInfo{
    public float mDegree = 0.0f;

    public RotateAnimInfo(final long start, final float degree) {
        super(TYPE_ROTATE, start);
        mDegree = degree;
    }
}
