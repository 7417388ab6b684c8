/*
 * Bottom navigation bar with five tabs, each made of an icon, a label and a click area, that shows
 * one top-level fragment at a time in R.id.fragment_container. Tab ids 1 to 5 double as fragment
 * tags, so switchTab can find an existing fragment by tag or create it on first use, then show it
 * and hide the previous one. initViews must run before any tab switch or badge call, because it
 * binds the child views. tabSwitchable blocks clicks while a switch is pending and is set back
 * when the new tab is selected or the switch ends early. Calls made off the main thread are
 * reposted through the handler.
 */
package com.netease.bluebox.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netease.bluebox.R;
import com.netease.bluebox.fragment.BaseTopFragment;
import com.netease.bluebox.fragment.MeFragment;
import com.netease.bluebox.fragment.ScoreFragment;
import com.netease.bluebox.info.InfoFragment;
import com.netease.bluebox.team.TeamTabFragment;

import unnamed.CommonUtils;
import unnamed.EventTracker;
import unnamed.SubscriptionGroup;

public class Bottom_bar extends LinearLayout {


    public KzTextView recommendTab;
    public KzTextView subjectTab;
    public KzTextView categoryTab;
    public KzTextView personalityTab;
    public KzTextView squareTab;

    public KzTintableImageView recommendIcon;
    public KzTintableImageView subjectIcon;
    public KzTintableImageView categoryIcon;
    public KzTintableImageView personalityIcon;
    public KzTintableImageView squareIcon;

    public ViewGroup recommendLayout;
    public ViewGroup subjectLayout;
    public ViewGroup categoryLayout;
    public ViewGroup personalityLayout;
    public ViewGroup squareLayout;

    private ImageView recommendBadge;
    private ImageView subjectBadge;
    private ImageView personalityBadge;
    private TextView personalityBadgeText;

    /**
     * Before the first switch this is -1, a tag no tab uses, so getCurrentFragment finds nothing
     * and the first switch plays the right-in animation.
     */
    public int currentTab = -1;
    public int previousTab = -1;
    public boolean tabSwitchable = true;
    public FragmentActivity activity;

    /**
     * Uses the looper of the thread that constructs the view. Message what 0 carries a tab id in
     * arg1 and calls switchTab again on that thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    switchTab(msg.arg1);
                    break;
            }
        }
    };

    private boolean personalityBadgeVisible = false;

    public Bottom_bar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The context must be a FragmentActivity; its fragment manager holds the tab fragments.
        activity = (FragmentActivity) context;
    }


    public void initViews(int firstTabId) {
        recommendTab = (KzTextView) findViewById(R.id.bottom_bar_recommend);
        subjectTab = (KzTextView) findViewById(R.id.bottom_bar_subject);
        categoryTab = (KzTextView) findViewById(R.id.bottom_bar_category);
        personalityTab = (KzTextView) findViewById(R.id.bottom_bar_personality);
        squareTab = (KzTextView) findViewById(R.id.bottom_bar_square_text);

        recommendIcon = (KzTintableImageView) findViewById(R.id.bottom_bar_recommend_icon);
        subjectIcon = (KzTintableImageView) findViewById(R.id.bottom_bar_subject_icon);
        categoryIcon = (KzTintableImageView) findViewById(R.id.bottom_bar_category_icon);
        personalityIcon = (KzTintableImageView) findViewById(R.id.bottom_bar_personality_icon);
        squareIcon = (KzTintableImageView) findViewById(R.id.bottom_bar_square_icon);

        recommendIcon.setSelected(false);
        subjectIcon.setSelected(false);
        categoryIcon.setSelected(false);
        personalityIcon.setSelected(false);
        squareIcon.setSelected(false);

        recommendLayout = (ViewGroup) findViewById(R.id.bottom_bar_recommend_clicklayout);
        subjectLayout = (ViewGroup) findViewById(R.id.bottom_bar_subject_clicklayout);
        categoryLayout = (ViewGroup) findViewById(R.id.bottom_bar_category_clicklayout);
        personalityLayout = (ViewGroup) findViewById(R.id.bottom_bar_personality_clicklayout);
        squareLayout = (ViewGroup) findViewById(R.id.bottom_bar_square_clicklayout);

        // Tab ids: recommend 1, subject 2, category 3, square 4, personality 5. The same ids drive
        // switchTab, refreshTabs, resetTabsExcept and setBadgeVisible.
        recommendLayout.setOnClickListener(new TabClickListener(1));
        subjectLayout.setOnClickListener(new TabClickListener(2));
        categoryLayout.setOnClickListener(new TabClickListener(3));
        personalityLayout.setOnClickListener(new TabClickListener(5));
        squareLayout.setOnClickListener(new TabClickListener(4));

        recommendBadge = (ImageView) findViewById(R.id.bottom_bar_recommend_badge);
        subjectBadge = (ImageView) findViewById(R.id.bottom_bar_subject_badge);
        personalityBadge = (ImageView) findViewById(R.id.bottom_bar_personality_badge);
        personalityBadgeText = (TextView) findViewById(R.id.bottom_bar_personality_badge_txt);
    }

    public BaseTopFragment getCurrentFragment() {
        // The tag is the tab id as a string, matching the tag given when switchTab adds the
        // fragment.
        return (BaseTopFragment) activity.getSupportFragmentManager().findFragmentByTag("" + currentTab);
    }

    class TabClickListener implements OnClickListener {
        private int tabIndex;

        private TabClickListener(int tabIndex) {
            super();
            this.tabIndex = tabIndex;
        }

        @Override
        public void onClick(View v) {
            // Clicks are ignored while a switch is pending. Clicking the tab already shown scrolls
            // its fragment to the top instead.
            if (!tabSwitchable) {
                return;
            }
            if (tabIndex != currentTab) {
                // Stays false until selectTab runs or switchTab returns early. For a tab-animated
                // fragment that happens only when its listener fires.
                tabSwitchable = false;
                switchTab(tabIndex);
            } else {
                // 获取当前 tab
                BaseTopFragment fragment = getCurrentFragment();
                if (fragment != null) {
                    fragment.scrollToTop();
                }
            }
        }
    }

    private void updateTabStyle(View icon, View label, boolean selected) {
        // Pairs that are not an ImageView with a TextView are left unchanged.
        if (icon instanceof ImageView && label instanceof TextView) {

            ((ImageView) icon).setSelected(selected);

            TextView textView = (TextView) label;
            if (selected) {
                textView.setTextAppearance(getContext(), R.style.StrongNavIconM);
            } else {
                textView.setTextAppearance(getContext(), R.style.NavIconM);
            }
        }
    }

    private void selectTab(View icon, View label, int tabId) {
        updateTabStyle(icon, label, true);
        // Selecting a tab is what re-enables switching after a click-started change.
        tabSwitchable = true;
    }

    private void deselectTab(View icon, TextView label) {
        updateTabStyle(icon, label, false);
    }

    public void setBadgeVisible(boolean visible, int type) {
        switch (type) {
            // type uses the tab ids; only tabs 1, 2 and 5 have a badge, and any other type is
            // ignored.
            case 1:
                recommendBadge.setVisibility(visible ? VISIBLE : GONE);
                break;
            case 2:
                subjectBadge.setVisibility(visible ? VISIBLE : GONE);
                break;
            case 5:
                // The count text wins over the dot: while the count shows, the dot stays hidden.
                // The requested state is still stored so setPersonalityBadgeCount can restore the
                // dot later.
                if (personalityBadgeText.getVisibility() == VISIBLE) {
                    personalityBadge.setVisibility(GONE);
                } else {
                    personalityBadge.setVisibility(visible ? VISIBLE : GONE);
                }
                personalityBadgeVisible = visible;
                break;
        }
    }

    public void setPersonalityBadgeCount(boolean visible, int count) {
        // The count is capped at 99, so 150 shows "99". The text is set even when it is hidden.
        int badgeCount = count > 99 ? 99 : count;
        personalityBadgeText.setVisibility(visible ? VISIBLE : GONE);
        personalityBadgeText.setText(String.valueOf(badgeCount));
        // Once the count is hidden, the dot is shown again only if it was requested earlier;
        // otherwise the dot is left as it is.
        if (personalityBadgeText.getVisibility() == VISIBLE) {
            personalityBadge.setVisibility(GONE);
        } else if (personalityBadgeVisible) {
            personalityBadge.setVisibility(VISIBLE);
        }
    }

    public void switchTab(int tabId) {

        // Fragment transactions and view changes run only on the main thread; any other thread
        // reposts the request after 20 ms.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // When the requested tab is already showing, only the other tabs' styles are reset and
            // switching is re-enabled; no transaction is made.
            if (tabId == currentTab && getCurrentFragment() != null && getCurrentFragment().isAdded()
                    && !getCurrentFragment().isHidden()) {
                resetTabsExcept(currentTab);
                tabSwitchable = true;
            } else {

                // For a finishing activity nothing is committed, but switching is unblocked so
                // later clicks still work.
                if (activity.isFinishing()) {
                    tabSwitchable = true;
                    return;
                }

                FragmentManager manager = activity.getSupportFragmentManager();
                BaseTopFragment fragment = (BaseTopFragment) manager
                        .findFragmentByTag("" + tabId);
                BaseTopFragment oldFragment = (BaseTopFragment) manager
                        .findFragmentByTag("" + currentTab);

                // Recorded before currentTab changes, so refreshTabs knows which tab to deselect.
                previousTab = currentTab;
                if (fragment == null) {
                    // Tabs 3 and 4 both create a TeamTabFragment. An id outside 1 to 5 leaves
                    // fragment null, so the block below is skipped and currentTab stays unchanged.
                    switch (tabId) {
                        case 1:
                            fragment = new ScoreFragment();
                            break;
                        case 2:
                            fragment = new InfoFragment();
                            break;
                        case 3:
                            fragment = new TeamTabFragment();
                            break;
                        case 4:
                            fragment = new TeamTabFragment();
                            break;
                        case 5:
                            fragment = new MeFragment();
                            break;
                    }
                }

                if (fragment != null) {

                    // Tab styling is refreshed through the fragment's listener for animated
                    // fragments, and directly here for non-animated ones.
                    if (fragment.isTabAnimated()) {
                        fragment.setTabListener(new SubscriptionGroup.Listener() {
                            @Override
                            public void onEvent() {
                                // previousTab is read when the event fires, not when the listener
                                // is set, so a switch that happens in between changes which tab is
                                // deselected.
                                final int prevTab = previousTab;
                                refreshTabs(prevTab, tabId);
                            }
                        });
                    } else {
                        refreshTabs(previousTab, tabId);
                    }

                    FragmentTransaction transaction = manager.beginTransaction();
                    // Moving to a higher id slides in from the right; moving to a lower id uses
                    // the other pair. For example, 2 to 5 slides right, while 5 to 1 uses the
                    // fragment pair.
                    if (currentTab < tabId)
                        transaction.setCustomAnimations(R.anim.anim_right_in, R.anim.anim_right_out);
                    else
                        transaction.setCustomAnimations(R.anim.anim_fragment_in, R.anim.anim_fragment_out);

                    // Each fragment is added only on first use; later switches only show and hide
                    // it, so it keeps its state.
                    if (!fragment.isAdded()) {
                        transaction.add(R.id.fragment_container, fragment, "" + tabId);
                    }

                    EventTracker.getInstance().exitScreen(fragment.getPageName());
                    transaction.show(fragment);

                    if (oldFragment != null) {
                        transaction.hide(oldFragment);
                    }

                    // commitAllowingStateLoss lets the switch go through even after the activity
                    // has saved its state, at the risk of the change being lost on restore.
                    transaction.commitAllowingStateLoss();
                    currentTab = tabId;
                }
            }
        } else {
            // not on the main thread: retry from the handler shortly
            Message msg = handler.obtainMessage();
            msg.what = 0;
            // The handler reads only arg1.
            msg.arg1 = msg.arg2 = tabId;
            handler.sendMessageDelayed(msg, 20);
        }
    }

    private void refreshTabs(int oldTabId, int tabId) {
        // Resets every tab except the old one, including the new tab, which is then restyled as
        // selected below; the old tab is restyled by deselectTab.
        resetTabsExcept(oldTabId);
        switch (oldTabId) {
            case 1:
                deselectTab(recommendIcon, recommendTab);
                break;
            case 2:
                deselectTab(subjectIcon, subjectTab);
                break;
            case 3:
                deselectTab(categoryIcon, categoryTab);
                break;
            case 4:
                deselectTab(squareIcon, squareTab);
                break;
            case 5:
                deselectTab(personalityIcon, personalityTab);
                break;
        }
        switch (tabId) {
            case 1:
                selectTab(recommendIcon, recommendTab, tabId);
                break;
            case 2:
                selectTab(subjectIcon, subjectTab, tabId);
                break;
            case 3:
                selectTab(categoryIcon, categoryTab, tabId);
                break;
            case 4:
                selectTab(squareIcon, squareTab, tabId);
                break;
            case 5:
                selectTab(personalityIcon, personalityTab, tabId);
                break;
        }
    }

    private void resetTab(View icon, TextView label) {
        // Restores the resting layout: icon at y = 9 dp with scale 1, and label opaque at 9 sp
        // with no offset. This undoes any position, scale or alpha change made elsewhere.
        icon.setY(CommonUtils.dpToPxDefault(9));
        icon.setScaleX(1);
        icon.setScaleY(1);

        label.setAlpha(1);
        label.setTextSize(9);
        label.setTranslationY(0);

        updateTabStyle(icon, label, false);
    }

    public void resetTabsExcept(int tabId) {
        if (tabId != 1)
            resetTab(recommendIcon, recommendTab);

        if (tabId != 2)
            resetTab(subjectIcon, subjectTab);

        if (tabId != 3)
            resetTab(categoryIcon, categoryTab);

        if (tabId != 5)
            resetTab(personalityIcon, personalityTab);

        if (tabId != 4)
            resetTab(squareIcon, squareTab);
    }
}
