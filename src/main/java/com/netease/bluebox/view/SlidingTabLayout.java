/*
 * Horizontal scrolling tab bar bound to a ViewPager. setupWithViewPager builds one equal-width tab
 * per adapter page inside a SlidingTabIndicator strip. It also registers an adapter observer that
 * rebuilds the tabs, and installs its own page listener. That listener moves the indicator and
 * scroll position as pages are dragged, marks the selected tab, and forwards callbacks to the
 * listener given through setOnPageChangeListener. Tab clicks go back to the pager through
 * setCurrentItem. Text colors and the custom tab layout are read only when tabs are created, so
 * set them before binding.
 */
package com.netease.bluebox.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.database.DataSetObserver;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.accessibility.AccessibilityEvent;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netease.bluebox.AppContext;
import com.netease.bluebox.R;

import java.util.ArrayList;
import java.util.List;

import unnamed.SlidingTabIndicator;

/**
 * To be used with ViewPager to provide a tab indicator component which give constant feedback as to
 * the user's scroll progress.
 * <p>
 * To use the component, simply add it to your view hierarchy. Then in your
 * {@link android.app.Activity} or {@link android.support.v4.app.Fragment} call
 * {@link #setupWithViewPager(android.support.v4.view.ViewPager)} providing it the ViewPager this layout
 * is being used for.
 *
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * Allows complete control over the colors drawn in the tab layout. Set with
     * {@link #setCustomTabColorizer(TabColorizer)}.
     */
    public interface TabColorizer {

        /**
         * @return return the color of the indicator used when {@code position} is selected.
         */
        int getIndicatorColor(int position);
    }

    /**
     * The only child of this scroll view; it holds the TabViews and draws the indicator, and every
     * indicator setter here delegates to it.
     */
    private final SlidingTabIndicator tabStrip;

    /**
     * Scroll margin kept to the left of the selected tab, 24dp converted to pixels; at density 2.0
     * it is 48.
     */
    private int tabPadding;

    private ViewPager viewPager;
    /**
     * Outside listener, reached only through the forwarding in TabPageChangeListener, because
     * setupWithViewPager replaces the pager's own listener.
     */
    private ViewPager.OnPageChangeListener pageChangeListener;

    /**
     * Layout and text view ids used to inflate tabs; 0 means unset, and createTabView then stores
     * the defaults in these fields.
     */
    private int tabLayoutId;
    private int tabTextId;

    /**
     * Copied into each tab's ColorStateList when the tab is created, so changing them later does
     * not recolor existing tabs.
     */
    private int unselectedTextColor;
    private int selectedTextColor;

    /**
     * When non-empty, populateTabs retitles and re-adds these tabs instead of inflating new ones.
     */
    private List<TabView> tabViews = new ArrayList<TabView>();

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Disable the Scroll Bar
        setHorizontalScrollBarEnabled(false);
        // Make sure that the Tab Strips fills this View
        setFillViewport(true);

        tabPadding = (int) (24 * getResources().getDisplayMetrics().density);
        unselectedTextColor = getResources().getColor(R.color.ColorTabTextGray);
        selectedTextColor = getResources().getColor(R.color.ColorTextStrong);

        tabStrip = new SlidingTabIndicator(context);

        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    /**
     * Set the custom {@link TabColorizer} to be used.
     *
     * If you only require simple custmisation then you can use
     * {@link #setSelectedIndicatorColors(int...)} to achieve
     * similar effects.
     */
    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        tabStrip.setCustomColorizer(tabColorizer);
    }

    /**
     * Sets the colors to be used for indicating the selected tab. These colors are treated as a
     * circular array. Providing one color will mean that all tabs are indicated with the same color.
     */
    public void setSelectedIndicatorColors(int... colors) {
        tabStrip.setSelectedIndicatorColors(colors);
    }

    /**
     * Set the thickness of the indicator.
     */
    public void setSelectedIndicatorThickness(int thickness) {
        tabStrip.setIndicatorThickness(thickness);
    }

    /**
     * Set the height of the indicator.
     */
    public void setSelectedIndicatorHeight(int height) {
        tabStrip.setBottomOffset(height);
    }

    /**
     * Set the text color for the selected tab.
     */
    public void setSelectedTextColor(int textColor) {
        this.selectedTextColor = textColor;
    }

    /**
     * Set the text color for the unselected tab.
     */
    public void setUnselectedTextColor(int textColor) {
        this.unselectedTextColor = textColor;
    }

    /**
     * @return sliding tab view
     */
    public View getTabView(int position) {
        // Returns the inflated tab root, which is the TabView's only child, rather than the
        // wrapper; an out-of-range position gives null from getChildAt.
        View child = tabStrip.getChildAt(position);
        if (child != null && child instanceof TabView) {
            TabView tabView = (TabView) child;
            return tabView.getChildAt(0);
        } else {
            return child;
        }
    }

    /**
     * When false, TabClickListener ignores taps, so the page changes only by swiping or from code.
     */
    private boolean tabClickable = true;

    public void setTabClickable(boolean clickable) {
        tabClickable = clickable;
    }

    /**
     * Set the {@link ViewPager.OnPageChangeListener}. When using {@link SlidingTabLayout} you are
     * required to set any {@link ViewPager.OnPageChangeListener} through this method. This is so
     * that the layout can update it's scroll position correctly.
     *
     * @see ViewPager#setOnPageChangeListener(ViewPager.OnPageChangeListener)
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.pageChangeListener = listener;
    }

    /**
     * Set the custom layout to be inflated for the tab views.
     */
    public void setCustomTabView(int layoutResId, int textViewId) {
        tabLayoutId = layoutResId;
        tabTextId = textViewId;
    }

    /**
     * Binds this layout to the given ViewPager and builds the tabs from its adapter.
     */
    public void setupWithViewPager(final ViewPager viewPager) {
        // Tabs are cleared first, so a null pager leaves an empty strip with no observer or
        // listener installed.
        tabStrip.removeAllViews();

        this.viewPager = viewPager;
        if (viewPager != null) {

            // Requires the pager to have an adapter already. After any data change the tabs are
            // rebuilt and the current page is reselected, because freshly created tabs start
            // unselected.
            viewPager.getAdapter().registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    populateTabs();
                    updateSelectedTab(viewPager.getCurrentItem());
                }

                @Override
                public void onInvalidated() {
                    populateTabs();
                    updateSelectedTab(viewPager.getCurrentItem());
                }
            });

            // Replaces any listener set directly on the pager; outside code must use
            // setOnPageChangeListener to be notified.
            viewPager.setOnPageChangeListener(new TabPageChangeListener());
            populateTabs();
            updateSelectedTab(viewPager.getCurrentItem());
        }
    }

    protected TabView createTabView(Context context) {
        TabClickListener tabClickListener = new TabClickListener();

        TextView tabTextView = null;
        View tabRootView;

        // Falls back to R.layout.custom_tab with R.id.text and keeps them in the fields, so later
        // tabs use the same layout.
        if (tabLayoutId == 0) {
            tabLayoutId = R.layout.custom_tab;
            tabTextId = R.id.text;
        }
        if (tabLayoutId != 0) {
            tabRootView = LayoutInflater.from(getContext()).inflate(tabLayoutId, tabStrip, false);
            tabTextView = (TextView) tabRootView.findViewById(tabTextId);
            tabTextView.setTypeface(AppContext.getInstance().defaultTypeface);
        } else {
            tabRootView = null;
        }

        TabView tabView = new TabView(getContext());
        if (tabTextView != null) {
            // The color follows the selected state, not focus or press; TabView.setSelected
            // forwards that state to this title view.
            tabTextView.setTextColor(createColorStateList(unselectedTextColor, selectedTextColor));
        }
        tabView.setChild(tabRootView, tabTextView);
        tabView.setOnClickListener(tabClickListener);

        return tabView;
    }

    private void populateTabs() {
        // Every tab is detached and re-added, each with width 0 and weight 1, so the rebuilt strip
        // always has equal slots.
        tabStrip.removeAllViews();

        final PagerAdapter adapter = viewPager.getAdapter();

        // Reuses the stored TabViews and retitles them by index. Otherwise it inflates one tab per
        // adapter page, titled with getPageTitle.
        if (tabViews.size() > 0) {
            for (int i = 0; i < tabViews.size(); i++) {
                TabView tabView = tabViews.get(i);
                if (tabView.titleView != null) {
                    tabView.titleView.setText(adapter.getPageTitle(i));
                }
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0F);
                tabStrip.addView(tabView, lp);
            }
        } else {
            for (int i = 0; i < adapter.getCount(); i++) {
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0F);
                TabView tabView = createTabView(getContext());
                if (tabView.titleView != null) {
                    tabView.titleView.setText(adapter.getPageTitle(i));
                }
                tabStrip.addView(tabView, lp);
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (viewPager != null) {
            // Brings the current page's tab into view, with no drag offset, when the layout is
            // attached.
            scrollToTab(viewPager.getCurrentItem(), 0);
        }
    }

    private void scrollToTab(int tabIndex, int positionOffset) {
        final int tabStripChildCount = tabStrip.getChildCount();
        if (tabStripChildCount == 0 || tabIndex < 0 || tabIndex >= tabStripChildCount) {
            return;
        }

        View selectedChild = tabStrip.getChildAt(tabIndex);
        if (selectedChild != null) {
            // Scrolls so that the tab's left edge plus the drag offset sits tabPadding from the
            // left of the view. The first tab at rest is not shifted, so the bar can rest at 0.
            // Example: left 300, offset 50 and padding 48 give scrollTo(302, 0).
            int targetScrollX = selectedChild.getLeft() + positionOffset;
            if (tabIndex > 0 || positionOffset > 0) {
                targetScrollX -= tabPadding;
            }

            scrollTo(targetScrollX, 0);
        }
    }

    private void updateSelectedTab(int position) {
        final int tabStripChildCount = tabStrip.getChildCount();
        if (position >= tabStripChildCount) {
            return;
        }
        // When the target tab is already selected the loop is skipped, which assumes that no other
        // tab is selected.
        if (!tabStrip.getChildAt(position).isSelected()) {
            for (int i = 0; i < tabStripChildCount; i++) {
                View child = tabStrip.getChildAt(i);
                // Exactly one tab ends up selected. TabView.setSelected raises an accessibility
                // event and updates the title only for tabs whose state actually changed.
                child.setSelected(i == position);
            }
        }
    }

    private static ColorStateList createColorStateList(int defaultColor, int selectedColor) {
        // ColorStateList uses the first entry whose state set matches, and EMPTY_STATE_SET matches
        // any state. The selected entry must therefore come first, or it would never be used.
        final int[][] states = new int[2][];
        final int[] colors = new int[2];
        int i = 0;

        states[i] = SELECTED_STATE_SET;
        colors[i] = selectedColor;
        i++;

        states[i] = EMPTY_STATE_SET;
        colors[i] = defaultColor;
        i++;

        return new ColorStateList(states, colors);
    }

    private class TabClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            if (!tabClickable) {
                return;
            }
            // Finds the tapped tab by identity among the strip's children and turns the pager to
            // that index; a view that is not in the strip does nothing.
            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                if (v == tabStrip.getChildAt(i)) {
                    viewPager.setCurrentItem(i);
                    return;
                }
            }
        }
    }

    private class TabPageChangeListener implements ViewPager.OnPageChangeListener {
        /**
         * The last state from onPageScrollStateChanged. onPageSelected uses it to tell a jump with
         * no scroll apart from a move that onPageScrolled is already animating.
         */
        private int scrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            int tabStripChildCount = tabStrip.getChildCount();
            // Out-of-range positions return before the forwarding below, so the outside listener
            // misses those callbacks too.
            if (tabStripChildCount == 0 || position < 0 || position >= tabStripChildCount) {
                return;
            }
            tabStrip.setScrollPosition(position, positionOffset);

            View selectedChild = tabStrip.getChildAt(position);
            // positionOffset is the fraction, from 0 to just under 1, dragged toward the next
            // page. Scaling it by the current tab's width makes the bar follow the drag. Example:
            // width 200 and offset 0.25 give 50 pixels.
            int extraOffset = (selectedChild != null)
                    ? (int) (positionOffset * selectedChild.getWidth())
                    : 0;
            scrollToTab(position, extraOffset);

            if (pageChangeListener != null) {
                pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            scrollState = state;
            if (pageChangeListener != null) {
                pageChangeListener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageSelected(int page) {
            // Only when idle does it move the indicator and scroll directly; during a drag or
            // settle, onPageScrolled already moves them. The selection is updated in either case.
            if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                tabStrip.setScrollPosition(page, 0f);
                scrollToTab(page, 0);
            }
            updateSelectedTab(page);

            if (pageChangeListener != null) {
                pageChangeListener.onPageSelected(page);
            }
        }
    }

    /**
     * Centered wrapper around one inflated tab view. It remembers that view and its title so that
     * content edges can be measured and selection passed on.
     */
    public static class TabView extends LinearLayout {
        View childView;
        TextView titleView;

        public TabView(Context context) {
            super(context);
        }

        public TabView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public TabView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        /**
         * child must be non-null. If it already belongs to this wrapper, only the fields are
         * updated. Otherwise it is detached from any old parent first, since a view may have only
         * one parent, and it replaces all current children.
         */
        public void setChild(View child, TextView titleView) {
            this.childView = child;
            this.titleView = titleView;
            ViewParent vp = child.getParent();
            if (this == vp) {
                return;
            }
            if (vp != null) {
                ((ViewGroup) vp).removeView(child);
            }
            removeAllViews();
            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            this.setGravity(Gravity.CENTER);
            addView(child, lp);
        }


        /**
         * Left edge of the tab's content in strip coordinates: the wrapper's left plus the
         * positive left offsets of the child and the title. Example: 100 + 20 + 5 gives 125.
         */
        public int getContentLeft() {
            int contentLeft = 0;
            if (childView != null) {
                if (childView.getLeft() > 0) {
                    contentLeft += childView.getLeft();
                }
            }
            if (titleView != null) {
                if (titleView.getLeft() > 0) {
                    contentLeft += titleView.getLeft();
                }
            }
            contentLeft += getLeft();
            return contentLeft;
        }

        /**
         * Right edge of the content. It starts at the wrapper's right, subtracts the gap between
         * the child and the wrapper's width, then the gap between the title and the child's width.
         * Example: right 300, width 200, child right 180, title right 70 in a child 80 wide gives
         * 300 - 20 - 10 = 270.
         */
        public int getContentRight() {
            int contentRight = 0;
            if (childView != null) {
                if (childView.getRight() < getWidth()) {
                    contentRight = childView.getRight() - getWidth();
                }
            }
            if (titleView != null) {
                if (titleView.getRight() < childView.getWidth()) {
                    contentRight += titleView.getRight() - childView.getWidth();
                }
            }
            contentRight += getRight();
            return contentRight;
        }

        @Override
        public void setSelected(boolean selected) {
            // Read before super.setSelected, which updates isSelected(); the accessibility event
            // and the title update fire only on a real change.
            final boolean changed = isSelected() != selected;

            super.setSelected(selected);

            if (changed) {
                // Notify the AccessibilityManager that the selection of this TabView has changed
                sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED);
            }

            if (changed) {
                if (titleView != null) {
                    titleView.setSelected(selected);
                }
            }
        }
    }

}
