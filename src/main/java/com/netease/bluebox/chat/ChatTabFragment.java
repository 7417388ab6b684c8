/*
 * Builds a two-page tab screen: onCreateView inflates the layout, fills a ViewPager with the
 * fragments from createFragments through TabAdapter, and links the SlidingTabLayout to that pager,
 * so the tab titles come from TabAdapter.getPageTitle. onCreateAnimation calls tabListener when an
 * entering transition that has an animation resource starts.
 */
package com.netease.bluebox.chat;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.netease.bluebox.R;
import com.netease.bluebox.fragment.BaseFragment;
import com.netease.bluebox.fragment.BaseTopFragment;
import com.netease.bluebox.fragment.NewNoticeFragment;
import com.netease.bluebox.view.SlidingTabLayout;

import java.util.ArrayList;
import java.util.List;

public class ChatTabFragment extends BaseTopFragment {

    @Override
    public String getPageName() {
        return "Chat";
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_tab_recommend, container, false);
        tabLayout = (SlidingTabLayout) v.findViewById(R.id.tab);
        tabLayout.setCustomTabView(R.layout.tab_top, R.id.text);
        tabLayout.setUnselectedTextColor(getResources().getColor(R.color.ColorBody));
        viewPager = (ViewPager) v.findViewById(R.id.viewpager);
        // The child fragment manager is used because the pages are fragments nested inside this
        // fragment, and the adapter holds the list that createFragments builds.
        tabAdapter = new TabAdapter(getChildFragmentManager(), createFragments());
        viewPager.setAdapter(tabAdapter);
        tabLayout.setupWithViewPager(viewPager);
        viewPager.setCurrentItem(0);

        searchButton = v.findViewById(R.id.search);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        return v;
    }

    @Override
    public Animation onCreateAnimation(int transit, final boolean enter, int nextAnim) {
        // A resource id of 0 means no animation was requested, so the listener is attached only to
        // a real animation; with 0, super decides and tabListener is not called from here.
        if (nextAnim != 0) {
            final Animation anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // Only entering transitions notify tabListener, and they do so when the
                    // animation starts rather than when it ends.
                    if (enter) tabListener.onEvent();
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            return anim;
        } else {
            return super.onCreateAnimation(transit, enter, nextAnim);
        }
    }

    private SlidingTabLayout tabLayout;
    private ViewPager viewPager;
    private TabAdapter tabAdapter;

    private View searchButton;

    public static class TabAdapter extends FragmentPagerAdapter {
        List<BaseFragment> fragments;
        /**
         * Titles are indexed in the same order as createFragments: position 0 gets the first
         * fragment added and position 1 the second, so reordering one list means reordering the
         * other.
         */
        private final static String[] titles = new String[]{"聊天", "好友"};

        public TabAdapter(FragmentManager fm, List<BaseFragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments == null ? 0 : fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The modulo folds any position back into the list's range; for example, position 3
            // with 2 pages gives index 1.
            position = position % getCount();
            return titles[position];
        }
    }

    /**
     * The order of the adds sets the page order and must line up with TabAdapter.titles.
     */
    private List<BaseFragment> createFragments() {
        List<BaseFragment> fragments = new ArrayList<>();
        fragments.add(new NewNoticeFragment());
        fragments.add(new FriendListFragment());
        return fragments;
    }
}
