// Stand-in for vlayout's LinearLayoutHelper (com.alibaba.android.vlayout, not served by any registry):
// a section laid out in one column, its items one under another.
package com.alibaba.android.vlayout.layout;

import com.alibaba.android.vlayout.LayoutHelper;

public class LinearLayoutHelper extends LayoutHelper {

    @Override
    protected int getColumns() {
        return 1;
    }
}
