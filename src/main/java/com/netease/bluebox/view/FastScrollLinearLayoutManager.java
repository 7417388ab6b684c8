/*
 * Replaces the smooth scroller of a LinearLayoutManager with one that changes how long scrolls are
 * timed, while the scroll direction still comes from this manager.
 */
package com.netease.bluebox.view;

import android.content.Context;
import android.graphics.PointF;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class FastScrollLinearLayoutManager extends LinearLayoutManager{

    public FastScrollLinearLayoutManager(Context context) {
        super(context);
    }

    public FastScrollLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    public FastScrollLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
	//平滑滚动的重写，限制长距离滚动的耗时
    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        LinearSmoothScroller smoothScroller = new LinearSmoothScroller(recyclerView.getContext()) {
            private int maxDuration = 3000;
            private int minDuration = 100;
            @Override
            protected int calculateTimeForScrolling(int dx) {
                // Distances under 10000 px keep their own value, and longer ones are timed as if
                // they were maxDuration pixels. maxDuration starts at 3000 and halves on each call
                // while it is above 100: 3000, 1500, 750, 375, 187, 93. It is then raised to 100
                // and stays there.
                int realDx = dx < 10000 ? dx : maxDuration;
                int time = super.calculateTimeForScrolling(realDx);
                if(maxDuration > minDuration) {
                    maxDuration /= 2;
                } else if(maxDuration < minDuration) {
                    maxDuration = minDuration;
                }

                return time;
            }

            @Override
            public PointF computeScrollVectorForPosition(int targetPosition) {
                // Delegating keeps the vector in line with this manager's orientation and layout
                // direction.
                return FastScrollLinearLayoutManager.this.computeScrollVectorForPosition(targetPosition);
            }
        };

        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);
    }
}
