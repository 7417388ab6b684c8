/*
 * Base keyframe holding a type tag and a start time in milliseconds from the beginning of the
 * animation, which renderers compare against elapsed time.
 */
package com.netease.bluebox.view.anim.render.info;

public class AnimInfo {
    public static final int TYPE_NULL = 0;
    public static final int TYPE_SCALE = 1;
    public static final int TYPE_ROTATE = 2;

    protected int mType = TYPE_NULL;
    public long mStart = 0;

    public AnimInfo(final int type, final long start) {
        mType = type;
        mStart = start;
    }
}
