/*
 * A RecyclerView that halves every fling velocity before passing it on. It attaches
 * ScrollDecorator whenever a horizontal LinearLayoutManager is set.
 */
package com.netease.bluebox.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;

import unnamed.ScrollDecorator;

public class BaseRecyclerView extends RecyclerView {
    public BaseRecyclerView(Context context) {
        super(context);
    }

    public BaseRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean fling(int velocityX, int velocityY) {
        // Compound assignment on an int truncates the product, so a velocity of 1501 becomes 750.
        velocityX *= 0.5f;
        velocityY *= 0.5f;
        Log.d("BaseRecyclerView", "fling, " + velocityX + ", " + velocityY);
        return super.fling(velocityX, velocityY);
    }

    @Override
    public void setLayoutManager(LayoutManager layout) {
        super.setLayoutManager(layout);
        // Only horizontal linear managers are decorated, and the decoration runs again each time
        // such a manager is set.
        if (layout instanceof LinearLayoutManager && ((LinearLayoutManager) layout).getOrientation() == LinearLayoutManager.HORIZONTAL) {
            ScrollDecorator.decorate(this, 1);
        }
    }
}
