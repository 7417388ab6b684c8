/*
 * Makes RecyclerView smooth scrolls land the target item at the start of the viewport rather than
 * the nearest edge. smoothScrollToPosition builds an inner scroller that gets its direction vector
 * from the enclosing manager and fixes its vertical snap to the start.
 */
package com.netease.bluebox.view;

import android.content.Context;
import android.graphics.PointF;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;

public class KzLinearLayoutManager extends LinearLayoutManager {

    public KzLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    public KzLinearLayoutManager(Context context) {
        super(context);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state,
                                       int position) {
        RecyclerView.SmoothScroller smoothScroller = new PositionSmoothScroller(recyclerView.getContext());
        // The target position has to be set before startSmoothScroll hands the scroller to the
        // RecyclerView.
        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);
    }

    class PositionSmoothScroller extends LinearSmoothScroller {

        public PositionSmoothScroller(Context context) {
            super(context);
        }

        @Override
        public PointF computeScrollVectorForPosition(int targetPosition) {
            // Delegates to the outer manager, which knows its orientation and reverse-layout
            // setting, so the scroller moves in the right direction.
            return KzLinearLayoutManager.this.computeScrollVectorForPosition(targetPosition);
        }

        // snap preference: always align the target to the start
        @Override
        protected int getVerticalSnapPreference() {
            return -1;
        }
    }
}
