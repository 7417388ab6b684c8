/*
 * A list view that tracks one expanded row position and drives the ExpandableLayoutItem rows
 * inside it. A click, when clickExpandable is set, runs expandItemAt, which collapses each other
 * visible row and toggles the clicked one. Each constructor installs an ExpandableScrollListener,
 * the only listener type setOnScrollListener accepts. During scrolling it corrects reused rows by
 * hiding open content away from expandedPosition and reopening it at that position.
 */
package com.netease.bluebox.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;

public class ExpandableLayoutListView extends XListView {
    /**
     * -1 means no row has been expanded. Positions are adapter positions, turned into child
     * indices by subtracting getFirstVisiblePosition().
     */
    private Integer expandedPosition;//可扩展Item的初始位置
    private boolean clickExpandable;

    public ExpandableLayoutListView(Context context) {
        super(context);
        expandedPosition = -1;
        clickExpandable = true;
        setOnScrollListener(new ExpandableScrollListener());
    }

    public ExpandableLayoutListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        expandedPosition = -1;
        clickExpandable = true;
        setOnScrollListener(new ExpandableScrollListener());
    }

    public ExpandableLayoutListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        expandedPosition = -1;
        clickExpandable = true;
        setOnScrollListener(new ExpandableScrollListener());
    }

    public void setClickExpandable(boolean clickExpandable) {
        this.clickExpandable = clickExpandable;
    }

    //页面项目Item点击监听
    @Override
    public boolean performItemClick(View view, int position, long id) {
        // Expansion starts before the normal click dispatch, so a registered item click listener
        // runs after the row has begun to toggle.
        if(clickExpandable) expandItemAt(position);
        return super.performItemClick(view, position, id);
    }

    //ListView页面可收缩的项目Item
    public void expandItemAt(int position){
        expandedPosition = position;
        for(int i = 0; i < getChildCount();i++){
           // Example: with the first visible position at 5 and position 7, child index 2 is
           // skipped here and then toggled below.
           if(i != position - getFirstVisiblePosition()){
               ExpandableLayoutItem item = (ExpandableLayoutItem) getChildAt(i).
                       findViewWithTag(ExpandableLayoutItem.class.getName());
               if(item != null){
                   item.collapseItem();
               }
           }
        }

        ExpandableLayoutItem item = (ExpandableLayoutItem)getChildAt(position -
                getFirstVisiblePosition()).findViewWithTag(ExpandableLayoutItem.class.getName());
        if(item != null){
            if(item.isContentShown()){
                item.collapseItem();
            }else {
                item.expandItem();
            }
        }
    }

    @Override
    public void setOnScrollListener(OnScrollListener l) {
        if(l instanceof ExpandableLayoutListView.ExpandableScrollListener) {
            super.setOnScrollListener(l);
        }else{
            // Any other listener type is rejected, so the row-fixing scroll listener cannot be
            // replaced.
            throw new IllegalArgumentException("OnScrollListner must be an OnExpandableLayoutScrollListener");
        }
    }

    //定义滚动监听要实现的两个方法
    public class ExpandableScrollListener implements OnScrollListener {
        private int scrollState = OnScrollListener.SCROLL_STATE_IDLE;//初始的状态为闲置

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            this.scrollState = scrollState;
        }

        @Override
        public void onScroll(AbsListView view,int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            //ListView页面正在Item滚动处于触摸或惯性滚动状态才进行判断
            if(scrollState != OnScrollListener.SCROLL_STATE_IDLE){
                // Runs only while the list is moving; an idle list leaves its rows as they are.
                for(int i = 0; i<getChildCount(); i++){
                    ExpandableLayoutItem item = (ExpandableLayoutItem) getChildAt(i).
                            findViewWithTag(ExpandableLayoutItem.class.getName());
                    // Row views are reused for other positions, so open content on a row that is
                    // not at expandedPosition is hidden at once. The row at expandedPosition is
                    // reopened unless the user closed it from its header.
                    if(item != null){
                        //判断页面是否处于展开状态
                        if(item.isContentShown() && i != expandedPosition - getFirstVisiblePosition()){
                            item.hideContent();
                        }else if(!item.isCloseByUser() && !item.isContentShown()
                                && i == expandedPosition - getFirstVisiblePosition()){
                            item.showContent();
                        }
                    }
                }
            }
        }
    }
}
