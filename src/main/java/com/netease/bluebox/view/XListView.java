/*
 * Adds pull-to-refresh at the top and load-more at the bottom to a ListView. While the first row
 * is visible, finger moves drag the header by the moved distance divided by 1.8. If a custom
 * offset header is set, they move that header's offset instead. On release, a header at or past
 * its refresh height sets refreshState to 2 and calls onRefresh. A Scroller, stepped in
 * computeScroll, then animates the header back to its refresh height or to zero. The view
 * registers itself as its own scroll listener to catch reaching the bottom, and forwards every
 * scroll callback to the outer listener given to setOnScrollListener.
 */
package com.netease.bluebox.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Scroller;

import java.lang.reflect.Field;

public class XListView extends ListView implements AbsListView.OnScrollListener {
    /**
     * Raw Y of the previous touch event, or -1 between gestures; onTouchEvent resets it to -1 on
     * any action other than down or move.
     */
    private float lastTouchY = -1;
    private OnScrollListener outerScrollListener;
    private int totalItemCount;
    /**
     * computeScroll copies scroller positions into the header only while this is 0;
     * resetHeaderHeight sets it to 0 before each scroll-back.
     */
    private int scrollLock;
    private XListViewListener xListViewListener;
    private RefreshHeader header;
    private XListViewFooter footer;
    /**
     * When non-null, pulls and scroll-backs move this header's offset instead of the built-in
     * header's height.
     */
    private OffsetHeader customHeader = null;
    private Scroller scroller;

    /*
     * message 0 waits until the header is done before resetting it,
     * message 1 opens the header and starts a refresh
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // Message 0 reposts itself every 20 ms through checkRefreshFinished until the
                    // header reports it is ready.
                    checkRefreshFinished();
                    break;
                case 1:
                    // Jumps the header straight to its refresh height, with no scroll animation,
                    // before starting the refresh.
                    header.setVisiableHeight(header.getRefreshHeight());
                    refreshState = 2;
                    header.setState(2);
                    if (xListViewListener != null) {
                        xListViewListener.onRefresh();
                    }
                    break;
            }
        }
    };

    public XListView(Context context) {
        super(context);
        initView(context);
    }

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public XListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    public void setCustomFooterView(View v) {
        addFooterView(v);
        invalidate();
    }

    public void setFooterVisiableHeight(int h) {
        footer.setVisiableHeight(h);
    }

    /**
     * Acts only when refreshState is 3: polls header.isReadyToRefresh every 20 ms and, once it is
     * true, returns to state 0 and animates the header closed; with a null header, polling stops.
     */
    private void checkRefreshFinished() {
        switch (refreshState) {
            case 3:
                if (header != null) {
                    if (header.isReadyToRefresh()) {
                        refreshState = 0;
                        resetHeaderHeight();
                        header.setState(0);
                    } else {
                        handler.sendEmptyMessageDelayed(0, 20);
                    }
                }
                break;
        }
    }

    /*
     * moves the header by the pulled distance
     */
    private void pullHeader(float delta) {
        if (customHeader != null) {
            customHeader.setCurrentOffset(customHeader.getCurrentOffset() + (int) delta);
        } else {
            // New height is the current height plus the damped delta, so a header at 30 px pulled
            // by 10 becomes 40. Both header classes clamp negative heights to 0.
            header.setVisiableHeight((int) delta + header.getHeaderHeight());
        }
        // Keeps the list pinned to its top row so that the growing header stays on screen.
        setSelection(0);
    }

    /*
     * to adjust the header distance
     */
    private void resetHeaderHeight() {
        int scrollH = 0, finalH = 0;
        if (customHeader != null) {
            scrollH = customHeader.getCurrentOffset();
            finalH = customHeader.getTargetOffset() - scrollH;
        } else {
            scrollH = header.getHeaderHeight();
            // Leaves the header where it is when it is already closed, or when refreshState is not
            // 0 and the header was not pulled to its refresh height.
            if (scrollH == 0 || refreshState != 0 && !header.reachedRefreshHeight())
                return;
            // Ends at the refresh height while refreshing past that height, otherwise at 0.
            // Example: refresh height 66 px and header at 100 gives finalH -34 (100 to 66 in 400
            // ms); idle with header at 40 gives -40.
            finalH = refreshState != 0
                    && header.reachedRefreshHeight() ? header.getRefreshHeight()
                    : 0;
            finalH -= scrollH;
        }
        scrollLock = 0;
        scroller.startScroll(0, scrollH, 0, finalH, 400);
        invalidate();
    }

    /**
     * 0 is idle and 2 is set when a refresh starts; checkRefreshFinished acts only on 3.
     */
    private int refreshState = 0;
    private boolean pullEnabled = true;
    /**
     * Stops onLoadMore from firing again while a load is pending; setFinish clears it.
     */
    private boolean loadingMore = false;
    private boolean finished = false;
    private boolean enableLoadMore = true;


    /**
     * Marks whether all items are loaded; the footer hint shows only
     * when the list has items and is scrolled away from the top.
     */
    public void setFinish(boolean finished) {
        this.finished = finished;
        loadingMore = false;
        int count = getAdapter() == null ? 0 : getAdapter().getCount();
        // Position 0 with the first item scrolled partly above the top (y < 0) counts as 1.
        // Example: position 0, item y -5, 10 adapter rows and finished true puts the footer in
        // state 3.
        int pos = getFirstItemView() == null ? 0 : getFirstVisiblePosition();
        pos = pos <= 0 && getFirstItemView() != null && getFirstItemView().getY() < 0 ? 1 : pos;
        if (this.finished && count > 0 && pos > 0)
            footer.setState(3);
        else
            footer.setState(0);
    }

    private void initView(Context context) {
        scroller = new Scroller(context, new DecelerateInterpolator());
        // Registers through super because this class's own setOnScrollListener only stores the
        // outer listener.
        super.setOnScrollListener(this);
        setOverScrollMode(OVER_SCROLL_NEVER);
        // header
        header = new XListViewAnimHeader(context);
        addHeaderView((View) header);
        footer = new XListViewFooter(context);
        footer.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Tapping the footer scrolls smoothly back to the top over 200 ms.
                smoothScrollToPositionFromTop(0,0,200);
            }
        });
        addFooterView(footer);
        /*
         * try to slow down fling speed
         */
        try
        {
            // Reads the velocity limit declared two classes above the runtime class and halves it;
            // any exception leaves the limit unchanged.
            Field f = getClass().getSuperclass().getSuperclass().getDeclaredField("mMaximumVelocity");
            f.setAccessible(true);
            f.set(this, (int) (((Integer) f.get(this)) * 0.5));
        } catch (Exception ex) {
        }
        /*
         * halve the scroll friction
         */
        float ff = ViewConfiguration.getScrollFriction();
        setFriction(ff * 0.5f);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    /**
     * Only an outer listener that implements OnXScrollListener gets onAttach, on each header pull
     * and on each scroller frame.
     */
    private void notifyScrollListener() {
        if (outerScrollListener instanceof OnXScrollListener)
            ((OnXScrollListener) outerScrollListener).onAttach(this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // A move that arrives without a preceding down starts from its own Y, so its first delta
        // is 0.
        if (lastTouchY == -1) lastTouchY = ev.getRawY();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                final float deltaY = ev.getRawY() - lastTouchY;
                lastTouchY = ev.getRawY();
                // Pulls only at the top and only if a custom header exists, the header is already
                // open, or the finger moves down; an upward move with a closed header scrolls the
                // list normally.
                if (getFirstVisiblePosition() == 0
                        && (customHeader != null || header.getHeaderHeight() > 0 || deltaY > 0)) {
                    // Damping example: a 90 px finger move opens the header by 50 px.
                    pullHeader(deltaY / 1.8f);
                    notifyScrollListener();
                }
                break;
            // Up, cancel and any other action end the gesture.
            default:
                lastTouchY = -1;
                if (getFirstVisiblePosition() == 0 || (getFirstVisiblePosition() == 1 && customHeader != null)) {
                    if (pullEnabled && header.reachedRefreshHeight()) {
                        refreshState = 2;
                        header.setState(2);
                        if (null != xListViewListener) {
                            xListViewListener.onRefresh();
                        }
                    }
                    // Runs after refreshState is updated, so a triggered refresh scrolls to the
                    // refresh height instead of closing.
                    resetHeaderHeight();
                }
                break;
        }
        // The event always reaches ListView as well, so ordinary list scrolling keeps working
        // during a pull.
        return super.onTouchEvent(ev);
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            if (scrollLock == 0)
            {
                if (customHeader != null) {
                    customHeader.setCurrentOffset(scroller.getCurrY());
                } else {
                    header.setVisiableHeight(scroller.getCurrY());
                }
            }
            // Requests another frame until the scroller reports it has finished.
            postInvalidate();
            notifyScrollListener();
        }
        super.computeScroll();
    }

    @Override
    public void setOnScrollListener(OnScrollListener l) {
        // Only stores the listener, so that this view stays the registered listener and can
        // forward callbacks.
        outerScrollListener = l;
    }

    /*
     * for scroll back & footer
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // atBottom comes from onScroll; the load starts only once scrolling settles to idle there.
        if (atBottom && scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
            //here is onLoadMore
            if (xListViewListener != null
                    && !loadingMore
                    && enableLoadMore
                    && !finished) {
                footer.setState(2);
                loadingMore = true;
                xListViewListener.onLoadMore();
            }
            // Cleared even when no load starts, so another onScroll must reach the bottom before
            // the next attempt.
            atBottom = false;
        }
        if (outerScrollListener != null) outerScrollListener.onScrollStateChanged(view, scrollState);
    }

    private boolean atBottom = false;

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Example: first 5 plus 5 visible equals a total of 10, which marks the bottom; the total
        // counts header and footer rows too.
        if (firstVisibleItem + visibleItemCount == totalItemCount
                && totalItemCount > 0) {
            atBottom = true;
        }
        this.totalItemCount = totalItemCount;
        if (outerScrollListener != null)
            outerScrollListener.onScroll(view, firstVisibleItem, visibleItemCount,
                    totalItemCount);
    }

    public void setXListViewListener(XListViewListener l) {
        xListViewListener = l;
    }

    public interface XListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    /**
     * Contract the list uses to drive its header: heights are in pixels, and the list sets states
     * 0 and 2 through setState.
     */
    public interface RefreshHeader {
        void setState(int state);

        int getHeaderHeight();

        void setVisiableHeight(int height);

        int getRefreshHeight();

        boolean reachedRefreshHeight();

        boolean isReadyToRefresh();
    }

    /**
     * Alternative header moved by an offset; a scroll-back animates from the current offset to the
     * target offset.
     */
    public interface OffsetHeader {
        int getTargetOffset();

        void setCurrentOffset(int currentOffset);

        int getCurrentOffset();
    }

    /**
     * onAttach receives this list during pulls and scroll-back frames.
     */
    public interface OnXScrollListener extends OnScrollListener {
        void onAttach(View view);
    }

    /**
     * Takes child 1 when child 0 is missing or is an XListViewHeader, otherwise child 0; returns
     * null when that child is missing or is the footer.
     */
    public View getFirstItemView() {
        View v;
        if (getChildAt(0) == null || getChildAt(0) instanceof XListViewHeader)
            v = getChildAt(1);
        else
            v = getChildAt(0);
        if (v == null || v instanceof XListViewFooter) return null;
        return v;
    }
}
