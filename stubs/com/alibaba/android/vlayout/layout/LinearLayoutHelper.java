// Stand-in for vlayout's LinearLayoutHelper (com.alibaba.android.vlayout, not served by any registry):
// a section laid out in one column, its items one under another, dividerHeight apart.
package com.alibaba.android.vlayout.layout;

import com.alibaba.android.vlayout.LayoutHelper;

public class LinearLayoutHelper extends LayoutHelper {

    private int dividerHeight;

    public void setDividerHeight(int dividerHeight) {
        this.dividerHeight = dividerHeight;
    }

    @Override
    protected int getColumns() {
        return 1;
    }

    @Override
    protected int getVGap() {
        return dividerHeight;
    }
}
