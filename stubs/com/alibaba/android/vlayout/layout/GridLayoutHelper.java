// Stand-in for vlayout's GridLayoutHelper (com.alibaba.android.vlayout, not served by any registry):
// a section laid out in a grid of spanCount columns, with gaps between cells.
package com.alibaba.android.vlayout.layout;

import com.alibaba.android.vlayout.LayoutHelper;

public class GridLayoutHelper extends LayoutHelper {

    private final int spanCount;
    private boolean autoExpand = true;
    private int hGap, vGap;

    public GridLayoutHelper(int spanCount) {
        this.spanCount = Math.max(1, spanCount);
    }

    public void setAutoExpand(boolean autoExpand) {
        this.autoExpand = autoExpand;
    }

    public void setHGap(int hGap) {
        this.hGap = hGap;
    }

    public void setVGap(int vGap) {
        this.vGap = vGap;
    }

    @Override
    protected int getColumns() {
        return spanCount;
    }

    @Override
    protected boolean isAutoExpand() {
        return autoExpand;
    }

    @Override
    protected int getHGap() {
        return hGap;
    }

    @Override
    protected int getVGap() {
        return vGap;
    }
}
