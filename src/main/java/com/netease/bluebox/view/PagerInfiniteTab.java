/*
 * Draws a scrollable strip of page titles above a ViewPager whose adapter repeats its real pages,
 * so the strip can appear to wrap around. setViewPager binds a PagerInfiniteAdapter, and
 * populateTabs adds one tab per pager position. A layout listener then measures the first
 * getRealCount() tabs into tabBounds and contentWidth, and every position-to-pixel conversion
 * reuses them by modulo. Pager scroll callbacks move the strip and interpolate the indicator; a
 * touch release instead starts a Handler loop that waits for the fling to stop, snaps to the tab
 * under the centre, waits for that scroll to stop, then moves the pager. The indicator stays
 * centred in the visible window while the tabs scroll beneath it.
 */
package com.netease.bluebox.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netease.bluebox.R;

import java.util.ArrayList;

/*
* Description: 顶部分组选择的Tab，支持无限滚动
*/
public class PagerInfiniteTab extends HorizontalScrollView {
    private static final CharSequence EMPTY_TITLE = "";
    /**
     * A tab click passes the tab's pager position straight to the pager; the strip and indicator
     * then follow through InternalPageListener.
     */
    private final View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            TabView tabView = (TabView) v;
            viewPager.setCurrentItem(tabView.getTabIndex());
        }
    };
    /**
     * Outside listener that receives every callback InternalPageListener gets, since setViewPager
     * installs pageListener as the pager's own listener.
     */
    public ViewPager.OnPageChangeListener pageChangeListener;
    /**
     * Tracks the strip's touch-and-snap cycle: SELECTING while touched, SNAPPING during the snap
     * scroll, and WAITING once it has stopped and the pager move is queued; message 2 acts only in
     * SNAPPING.
     */
    private int scrollState = SCROLL_STATE_IDLE;
    private final static int SCROLL_STATE_IDLE = 0;
    private final static int SCROLL_STATE_SELECTING = 1;
    private final static int SCROLL_STATE_SNAPPING = 2;
    private final static int SCROLL_STATE_WAITING = 3;
    /**
     * Cleared on touch release so pager scroll callbacks stop driving the strip's scroll position,
     * and set again when the pager reaches SCROLL_STATE_IDLE.
     */
    private boolean indicatorFollowsScroll = true;
    private final InternalPageListener pageListener = new InternalPageListener();
    private final LinearLayout tabContainer;
    /**
     * Created in the constructor without a Looper argument, so its messages run on the thread that
     * built the view.
     */
    Handler scrollHandler;
    private ViewPager viewPager;
    /**
     * In dp until the constructor converts it to pixels, as with indicatorHeight and strokeWidth.
     */
    private int tabPadding = 25;
    private Paint indicatorPaint;
    private int pageScrollState = ViewPager.SCROLL_STATE_IDLE;
    /**
     * True until the tab container's next layout pass has measured tabBounds; populateTabs sets it
     * again after rebuilding the tabs.
     */
    private boolean pendingLayout = true;
    /**
     * Right edge of the last real tab, which is the pixel width of one full copy of the real tabs.
     */
    private float contentWidth = 0;
    /**
     * Half the view width, refreshed on every layout; used both to centre a tab in the window and
     * to place the indicator in the middle.
     */
    private float halfWidth = 0;
    /**
     * Pager (virtual) position of the selected tab; -1 until selectPage runs.
     */
    private int selectedIndex = -1;
    private PagerInfiniteAdapter adapter;

    /**
     * Holds entries for the first getRealCount() tabs only, so any pager position p uses entry p %
     * getRealCount(); left is in container pixels, and center is half the width measured from the
     * tab's own left.
     */
    private ArrayList<TabBounds> tabBounds = new ArrayList<>();

    /**
     * Number of tab views, equal to adapter.getCount(); zero suppresses drawing the indicator.
     */
    private int pageCount;

    /**
     * The pending snap posted by snapToNearestPage, kept so that a newer snap can cancel it.
     */
    private Runnable scrollRunnable;

    // text
    private Typeface tabTypeface = null;
    private float textSize = 18;
    private int textColor = 0xff666666;
    private int selectedTextColor = 0xff00b4b4;

    // indicator
    private int indicatorColor = 0xff00b4b4;
    /**
     * Half the indicator's width in pixels rather than an x coordinate: onDraw spans it on both
     * sides of the window centre.
     */
    private float indicatorX;
    private int indicatorHeight = 2;

    // divider
    private float viewHeight;
    private int lineColor = 0xffd9dbdd;
    private int strokeWidth = 1;
    /**
     * Indicator half-width change per pixel of scroll during a snap; animStartX and
     * animStartIndicatorX are the scroll and half-width it is measured from.
     */
    private float animSpeed;
    private int animStartX;
    private float animStartIndicatorX;
    /**
     * Scroll position seen on the previous poll; two equal readings one poll apart are taken to
     * mean the scroll has stopped.
     */
    private int lastScrollX;

    public PagerInfiniteTab(Context context) {
        this(context, null);
    }

    public PagerInfiniteTab(Context context, AttributeSet attrs) {
        super(context, attrs);

        // ViewGroups skip onDraw by default, and without this call the indicator would never be
        // drawn.
        setWillNotDraw(false);
        // no scroll bar
        setHorizontalScrollBarEnabled(false);

        tabContainer = new LinearLayout(context);
        tabContainer.setOrientation(LinearLayout.HORIZONTAL);
        // HorizontalScrollView is a FrameLayout, so its single child takes FrameLayout params.
        tabContainer.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(tabContainer);

        indicatorPaint = new Paint();
        indicatorPaint.setAntiAlias(true);
        indicatorPaint.setStyle(Paint.Style.FILL);

        DisplayMetrics dm = getResources().getDisplayMetrics();

        // Turns the dp defaults into pixels for this screen's density.
        indicatorHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, indicatorHeight, dm);
        strokeWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, strokeWidth, dm);
        tabPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, tabPadding, dm);

        // The dimension resource comes back in pixels; dividing by scaledDensity gives sp, the
        // unit addTab and applyTextStyle pass to setTextSize.
        textSize = getResources().getDimension(R.dimen.font_size_A) / dm.scaledDensity;

        // read the view size after layout
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                halfWidth = getWidth() / 2f;
                viewHeight = getHeight();
            }
        });


        // Runs after the tabs are laid out; pendingLayout makes it measure once per populateTabs
        // rather than on every layout pass.
        tabContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (pendingLayout) {
                    pendingLayout = false;

                    // With no adapter or no pages there is nothing to measure, and pendingLayout
                    // stays false, so no retry happens until populateTabs sets it again.
                    if (adapter == null || adapter.getRealCount() == 0) {
                        return;
                    }

                    tabBounds.clear();

                    int pageSize = adapter.getRealCount();
                    // Only the first copy of the real tabs is measured. For example, four real
                    // tabs 200 px wide give lefts 0, 200, 400 and 600, a centre of 100 each, and
                    // contentWidth 800.
                    for (int i = 0; i < pageSize; i++) {
                        View view = tabContainer.getChildAt(i);
                        TabBounds tb = new TabBounds();
                        // get left position
                        tb.left = view.getLeft();
                        // get width
                        tb.width = view.getRight() - tb.left;
                        // get center
                        tb.center = tb.width / 2f;
                        tabBounds.add(tb);

                        if (i == pageSize -1) {
                            // get content width
                            contentWidth = view.getRight();
                        }
                    }

                    // Now that bounds exist, this recomputes the indicator and scroll that
                    // selectPage got as 0 while tabBounds was empty.
                    indicatorX = getIndicatorX(selectedIndex);
                    // sync with view pager current position
                    scrollToSelected();
                }
            }
        });

        // Drives the post-touch cycle by polling every 20 ms: message 1 waits for the fling to
        // stop, message 2 waits for the snap scroll to stop, and message 3 moves the pager; arg1
        // carries the target pager position.
        scrollHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 1: // wait scroll to stop
                        // An unchanged scroll position across one poll means the fling has ended.
                        if (lastScrollX == getScrollX()) {
                            snapToNearestPage();
                        } else {
                            // check again on next loop
                            scrollHandler.sendMessageDelayed(scrollHandler.obtainMessage(1), 20);
                            lastScrollX = getScrollX();
                        }
                        break;
                    case 2:// snapping
                        // Ignored if a new touch has changed the state since the snap began.
                        if (scrollState == SCROLL_STATE_SNAPPING) {
                            if (lastScrollX == getScrollX()) {
                                updateSelection(msg.arg1);
                                // invalid to redraw
                                invalidate();
                                // WAITING stops further message-2 handling; the pager move follows
                                // 20 ms later.
                                scrollState = SCROLL_STATE_WAITING;
                                scrollHandler.sendMessageDelayed(scrollHandler.obtainMessage(3, msg.arg1, msg.arg2), 20);
                            } else {
                                // continue to snapping
                                scrollHandler.sendMessageDelayed(scrollHandler.obtainMessage(2, msg.arg1, msg.arg2), 20);
                                lastScrollX = getScrollX();

                                if (animSpeed != 0) {
                                    // update indicator position
                                    indicatorX = animStartIndicatorX + animSpeed * (lastScrollX - animStartX);
                                    postInvalidate();
                                }
                            }
                        }
                        break;
                    case 3: //move view pager
                        // Smooth-scrolling the pager to the snapped tab triggers
                        // InternalPageListener, which commits the selection once the pager is
                        // idle.
                        viewPager.setCurrentItem(msg.arg1, true);
                        break;
                }
            }
        };
    }

    /**
     * To make select more smooth, limit the scrolling velocity.
     */
    @Override
    public void fling(int velocityX) {
        // For example, a fling of 4000 px/s reaches the scroll view as 1000.
        super.fling(velocityX / 4);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The scroll view still scrolls with the finger; the switch only tracks state around that.
        super.onTouchEvent(ev);
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                scrollState = SCROLL_STATE_SELECTING;
                break;
            case MotionEvent.ACTION_MOVE:
                scrollState = SCROLL_STATE_SELECTING;
                break;
            case MotionEvent.ACTION_UP:
                // start scroll state
                lastScrollX = getScrollX();
                // wait for next loop check
                scrollHandler.sendMessageDelayed(scrollHandler.obtainMessage(1), 10);
                // Drops any snap or pager move still queued from an earlier release, so only this
                // release's cycle runs.
                scrollHandler.removeMessages(2);
                scrollHandler.removeMessages(3);
                scrollState = SCROLL_STATE_SELECTING;
                // stop following onPageScrolled
                indicatorFollowsScroll = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture starts no snap.
                scrollState = SCROLL_STATE_IDLE;
                break;
        }

        // consume all touch events
        return true;
    }

    /**
     * add tab to container, tab positions are measured again
     * once pendingLayout is set.
     */
    private void addTab(int position, CharSequence title) {
        TabView tabView = new TabView(getContext());
        tabView.tabIndex = position;
        tabView.setFocusable(true);
        tabView.setText(title);
        tabView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        tabView.setTypeface(tabTypeface);
        tabView.setTextColor(textColor);
        tabView.setOnClickListener(tabClickListener);

        // Only real positions show a title; the other copies act as blank space the strip can
        // scroll into.
        if (adapter.isRealPosition(position)) {
            tabView.setVisibility(VISIBLE);
        } else {
            tabView.setVisibility(INVISIBLE); // keeps its space
        }

        tabView.setGravity(Gravity.CENTER);
        tabView.setSingleLine();

        tabView.setPadding(tabPadding, 0, tabPadding, 0);

        // A zero width with weight 1 lets the LinearLayout share its width equally among the tabs.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
        tabContainer.addView(tabView, lp);
    }

    /**
     * Binds the view pager and listens to its page changes.
     *
     * @param viewPager
     * @throws IllegalStateException If viewPager use an adapter that not implements
     *                               PagerInfiniteAdapter.
     */
    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;

        // With no adapter yet, only the listener is installed and no tabs are built.
        if (viewPager.getAdapter() != null) {
            if (!(viewPager.getAdapter() instanceof PagerInfiniteAdapter)) {
                throw new IllegalStateException("adapter must be PagerInfiniteAdapter");
            }

            this.adapter = (PagerInfiniteAdapter) viewPager.getAdapter();

            if (adapter.getRealCount() != 0) {
                populateTabs();
            }
        }

        // setOnPageChangeListener replaces any listener already set on the pager, so callers
        // receive the callbacks through pageChangeListener instead.
        viewPager.setOnPageChangeListener(pageListener);
    }

    /**
     * Half the indicator width for a position is the tab's half-width less half the padding. For
     * example, a 200 px tab with 50 px padding gives 100 − 25 = 75, which draws a 150 px bar.
     */
    private float getIndicatorX(int position) {
        if (tabBounds.isEmpty()) {
            return 0;
        }

        // position is expected to be a real position
        if (position % adapter.getRealCount() == -1) {
        }

        return tabBounds.get(position % adapter.getRealCount()).center - tabPadding / 2;
    }

    /**
     * Truncates to whole pixels and sets the scroll directly, without animation.
     */
    private void scrollToX(float x) {
        if (super.getScrollX() != x) {
        }

        super.setScrollX((int) x);
    }

    /**
     * @param position any tab simulation position, scroll view position will
     *                 be calculated and return it. Scroll view position depends
     *                 on content size increment when scroll view is in infinite scroll
     *                 mode.
     */
    private float getScrollXForPage(int position) {
        // Before the tabs are measured, every position maps to 0.
        if (tabBounds.isEmpty()) {
            return 0;
        }

        float xLeft = -halfWidth;
        // content size increase when already looped
        xLeft = contentWidth * (position / adapter.getRealCount()) + xLeft;

        TabBounds bounds = tabBounds.get(position % adapter.getRealCount());

        return bounds.center + bounds.left + xLeft;
    }

    /**
     * get page index at scrollX position
     *
     * @return position in view pager
     */
    private int getPageIndexAt(float x) {
        if (tabBounds.isEmpty()) {
            return 0;
        }

        // Whole copies of contentWidth give the base; pos then counts the tabs whose left edge is
        // at or before the remainder, starting one below the base. For x 1100 with contentWidth
        // 800: copy 1, remainder 300, start 4 − 1 = 3, and the tabs at 0 and 200 qualify, giving
        // 5.
        int loopCount = (int) x / (int) contentWidth;
        // remain
        x = (int) x % (int) contentWidth;

        int pos = loopCount * adapter.getRealCount() - 1;

        for (int i = 0; i < adapter.getRealCount(); i++) {
            if (x < tabBounds.get(i).left) {
                break;
            }
            pos++;
        }

        return pos;
    }

    private void scrollToSelected() {
        scrollToX(getScrollXForPage(selectedIndex));
    }

    /**
     * The distance between the centres of this tab and the next, wrapping by modulo, is how far a
     * full page swipe moves the strip; two 200 px tabs give 100 + 100 = 200.
     */
    private float getPageWidth(int position) {
        if (tabBounds.isEmpty()) {
            return 0;
        }

        return tabBounds.get(position % adapter.getRealCount()).center
                + tabBounds.get((position + 1) % adapter.getRealCount()).center;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (isInEditMode() || pageCount == 0) {
            return;
        }

        // The window centre in content coordinates; the bar spans indicatorX on either side of it
        // along the bottom edge, so it stays put while the tabs scroll beneath.
        float scrollX = halfWidth + getScrollX();
        indicatorPaint.setColor(indicatorColor);
        canvas.drawRect(scrollX - indicatorX,
                viewHeight - indicatorHeight,
                scrollX + indicatorX,
                viewHeight,
                indicatorPaint);
    }

    /**
     * Rebuilds one tab per pager position from the adapter's titles, then selects real page 0. Tab
     * geometry is unknown until the next layout, so it clears tabBounds and sets pendingLayout for
     * the layout listener to measure and re-scroll. Needs adapter to be set.
     */
    public void populateTabs() {
        tabContainer.removeAllViews();

        pageCount = adapter.getCount();
        for (int i = 0; i < pageCount; i++) {
            CharSequence title = adapter.getPageTitle(i);
            // A null title becomes an empty tab instead of failing in setText.
            if (title == null) {
                title = EMPTY_TITLE;
            }

            addTab(i, title);
        }

        tabBounds.clear();
        pendingLayout = true;
        adapter.notifyDataSetChanged();
        selectPage(0, false);

        invalidate();
    }

    /**
     * Restyles existing tabs; this also resets the selected tab to textColor until updateSelection
     * runs again.
     */
    private void applyTextStyle() {
        for (int i = 0; i < pageCount; i++) {
            View view = tabContainer.getChildAt(i);
            if (view instanceof TextView) {
                TextView tv = (TextView) view;
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                tv.setTypeface(tabTypeface);
                tv.setTextColor(textColor);
            }
        }
    }

    public void setTypeface(Typeface typeface) {
        this.tabTypeface = typeface;
        applyTextStyle();
    }

    /**
     * applyTextStyle treats the value as sp.
     */
    public void setTextSize(int textSizeSp) {
        textSize = textSizeSp;
        applyTextStyle();
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
        applyTextStyle();
    }

    public void setTextColorResource(int resId) {
        this.textColor = getResources().getColor(resId);
        applyTextStyle();
    }

    /**
     * @param positionInPager position should be same as the one in view pager, it is
     *                        real position in view pager
     */
    void updateSelection(int positionInPager) {
        // Compares against the child index, which equals the tab's pager position because
        // populateTabs adds tabs in order.
        for (int i = 0; i < pageCount; i++) {
            TextView tv = (TextView) tabContainer.getChildAt(i);
            boolean isSelected = i == positionInPager;
            if (isSelected) {
                tv.setTextColor(selectedTextColor);
            } else {
                tv.setTextColor(textColor);
            }
            tv.setSelected(isSelected);
        }

        indicatorX = getIndicatorX(positionInPager);
    }

    /**
     * Takes a real page index and converts it to a pager position; with loopCount 0 and four
     * pages, 0 becomes 4. It moves the pager only if the pager is elsewhere, then updates the tabs
     * and scroll at once.
     */
    void selectPage(final int normalPosition, boolean smoothScroll) {

        selectedIndex = adapter.toVirtualPosition(normalPosition);
        if (viewPager.getCurrentItem() != selectedIndex) {
            // correct from onPageSelected to this
            viewPager.setCurrentItem(selectedIndex, smoothScroll);
        }

        updateSelection(selectedIndex);
        scrollToSelected();
        postInvalidate();
    }

    /**
     * Picks the tab under the window centre and clamps it into the real range. After 20 ms it
     * starts a smooth scroll there, plus the message-2 polling that animates the indicator.
     */
    private void snapToNearestPage() {
        // get page position near by left side of half window
        int posPrev = selectedIndex;
        selectedIndex = getPageIndexAt(getScrollX() + halfWidth);

        if (scrollRunnable != null) {
            removeCallbacks(scrollRunnable);
        }

        // Landing on a padding copy snaps to the nearer real end: beyond the first real position
        // gives the last real index, otherwise the first.
        if (!adapter.isRealPosition(selectedIndex)) {
            if (selectedIndex > adapter.toVirtualPosition(0)) {
                selectedIndex = adapter.getLastIndex();
            } else {
                selectedIndex = adapter.getFirstIndex();
            }
        }

        final int target = selectedIndex;
        scrollRunnable = new Runnable() {
            @Override
            public void run() {
                float scrollX = getScrollXForPage(target);
                smoothScrollTo((int) scrollX, 0);
                // save
                animStartX = getScrollX();

                // animSpeed maps scroll travel to indicator change. For example, an indicator
                // going from 75 to 95 over a scroll from 500 to 800 gives 20/300 per pixel; zero
                // travel means no animation.
                if (scrollX == animStartX) {
                    animSpeed = 0;
                } else {
                    animSpeed = (getIndicatorX(target) - indicatorX) / (scrollX - animStartX);
                }

                animStartIndicatorX = indicatorX;

                // arg1 and arg2 both carry the target; message 2 hands arg1 to updateSelection and
                // on to message 3.
                scrollHandler.sendMessageDelayed(scrollHandler.obtainMessage(2, target, target), 10);
                scrollHandler.removeMessages(3);
                scrollState = SCROLL_STATE_SNAPPING;

                scrollRunnable = null;
            }
        };
        postDelayed(scrollRunnable, 20);
    }

    class TabBounds {
        float left = 0;
        float width = 0;
        float center = 0;
    }

    /**
     * Mirrors pager movement onto the strip, forwards every callback to pageChangeListener, and
     * keeps the pager inside the real range.
     */
    class InternalPageListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            float xForPage = getScrollXForPage(position);

            if (indicatorFollowsScroll) {
                // Scrolls in proportion between this tab's centred position and the next; an
                // offset of 0.5 moves half the centre-to-centre distance.
                scrollToX(getScrollXForPage(position) + getPageWidth(position) * positionOffset);
            }

            if (pageChangeListener != null) {
                pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            float Xfrom;
            float Xto;
            // Either branch yields the half-width at position plus (half-width at position + 1
            // minus that) × offset; for example, 75 and 95 at offset 0.25 give 80.
            if (position >= selectedIndex) {

                Xfrom = getIndicatorX(position);
                Xto = getIndicatorX(position + 1);

            } else {

                Xfrom = getIndicatorX(position + 1);
                Xto = getIndicatorX(position);
                positionOffset = 1 - positionOffset;

            }

            indicatorX = Xfrom + (Xto - Xfrom) * positionOffset;

        }

        @Override
        public void onPageScrollStateChanged(int state) {
            switch (state) {
                // The selection is committed only when the pager settles on a real position;
                // padding positions are left to onPageSelected's correction.
                case ViewPager.SCROLL_STATE_IDLE:
                    int curPagePos = viewPager.getCurrentItem();
                    if (adapter.isRealPosition(curPagePos)) {
                        selectedIndex = curPagePos;
                        updateSelection(selectedIndex);
                        scrollToSelected();
                        postInvalidate();
                    }

                    // re enable indicator position follows scroll change
                    indicatorFollowsScroll = true;
                    break;
            }

            if (pageChangeListener != null) {
                pageChangeListener.onPageScrollStateChanged(state);
            }

            pageScrollState = state;
        }

        @Override
        public void onPageSelected(int pagerPos) {
            // A padding position starts a smooth move one page back towards the real range, whose
            // callbacks arrive later.
            if (!adapter.isRealPosition(pagerPos)) {
                if (pagerPos > adapter.toVirtualPosition(0)) {
                    viewPager.setCurrentItem(pagerPos - 1, true);
                } else {
                    viewPager.setCurrentItem(pagerPos + 1, true);
                }
            }

            if (pageChangeListener != null) {
                pageChangeListener.onPageSelected(pagerPos);
            }
        }
    }

    /**
     * Remembers the pager position it was created for, which the click listener reads.
     */
    class TabView extends TextView {
        private int tabIndex;

        public TabView(Context context, AttributeSet attrs) {
            super(context, attrs);

        }

        public TabView(Context context) {
            this(context, null);

        }

        public int getTabIndex() {
            return tabIndex;
        }

    }

    /**
     * Pager adapter whose pager positions repeat the real pages in copies. Subclasses supply the
     * real count, the titles, which positions count as real, and the first and last real indices
     * used when a snap or swipe lands outside.
     */
    public static abstract class PagerInfiniteAdapter extends FragmentStatePagerAdapter {
        private int loopCount;

        protected PagerInfiniteAdapter(FragmentManager fm) {
            super(fm);
        }

        abstract public boolean isRealPosition(int pagerPos);

        abstract public CharSequence getRealPageTitle(int realPosition);

        /**
         * Returns the pager position for real index realPos; with loopCount 0 and four real pages,
         * min is 4 and index 1 maps to 5.
         */
        public int toVirtualPosition(int realPos) {
            int min = getRealCount() * (loopCount + 1);
            return min + realPos % min;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles repeat per copy; with four real pages, position 6 gets real page 2's title.
            return getRealPageTitle(position % getRealCount());
        }

        @Override
        public int getCount() {
            // Total pager positions are realCount × (2 × loopCount + 2), so four real pages with
            // loopCount 0 give 8; zero real pages give zero.
            if (getRealCount() == 0) {
                return 0;
            } else {
                return getRealCount() * (loopCount * 2 + 2);
            }
        }

        abstract public int getRealCount();

        public abstract int getFirstIndex();

        public abstract int getLastIndex();
    }
}
