// Stand-in for vlayout's VirtualLayoutManager (com.alibaba.android.vlayout, not served by any registry):
// lays the sections of a DelegateAdapter out one after another in one RecyclerView, each by its
// LayoutHelper (one column, or a grid of columns), on top of the support GridLayoutManager.
package com.alibaba.android.vlayout;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;

/**
 * vlayout's own VirtualLayoutManager is a linear layout manager that lets each LayoutHelper place
 * its views. Here, spans of a grid do that job.
 */
public class VirtualLayoutManager extends GridLayoutManager {

    /** Spans of one full row; a section of n columns splits them into n near-equal parts. */
    static final int SPANS = 420;

    private DelegateAdapter delegate;

    /** Kept for the callers that switch paging off; this stand-in never asks for more by itself. */
    private boolean loadMoreEnabled = true;

    public VirtualLayoutManager(Context context) {
        super(context, SPANS);
        setSpanSizeLookup(new SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                DelegateAdapter.Section section = delegate == null ? null : delegate.findSection(position);
                if (section == null) {
                    return SPANS;
                }
                return section.helper.getSpanSize(section.local, section.count, SPANS);
            }
        });
    }

    void setDelegate(DelegateAdapter delegate) {
        this.delegate = delegate;
        getSpanSizeLookup().invalidateSpanIndexCache();
    }

    public void setLoadMoreEnabled(boolean enabled) {
        loadMoreEnabled = enabled;
    }
}
