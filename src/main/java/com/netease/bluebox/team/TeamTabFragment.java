/*
 * Top-level tab page that shows three team lists in a ViewPager under a sliding tab strip.
 * createFragments fixes their order, and TeamTabAdapter's titles array must stay in that same
 * order. The fragment also notifies tabListener when an enter animation starts.
 */
package com.netease.bluebox.team;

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
import com.netease.bluebox.fragment.BaseTopFragment;
import com.netease.bluebox.view.SlidingTabLayout;

import java.util.ArrayList;
import java.util.List;

public class TeamTabFragment extends BaseTopFragment {
    private ViewPager viewPager;
    private SlidingTabLayout tabLayout;
    private TeamTabAdapter tabAdapter;
    private View searchView;

    @Override
    public String getPageName() {
        return "TeamList";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Uses the shared recommend-tab layout, which provides the tab strip, the pager and the
        // search entry.
        View v = inflater.inflate(R.layout.fragment_tab_recommend, container, false);

        tabLayout = (SlidingTabLayout) v.findViewById(R.id.tab);
        tabLayout.setCustomTabView(R.layout.tab_top, R.id.text);
        tabLayout.setUnselectedTextColor(getResources().getColor(R.color.ColorBody));

        viewPager = (ViewPager) v.findViewById(R.id.viewpager);
        // The child fragment manager is used because the pages live inside this fragment rather
        // than directly in the activity.
        tabAdapter = new TeamTabAdapter(getChildFragmentManager(), createFragments());
        viewPager.setAdapter(tabAdapter);
        tabLayout.setupWithViewPager(viewPager);
        viewPager.setCurrentItem(0);

        searchView = v.findViewById(R.id.search);
        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        return v;
    }

    @Override
    public Animation onCreateAnimation(final int transit, final boolean enter, int nextAnim) {
        // A custom animation is used only when a transition resource is given, so the enter event
        // fires as the animation starts; with nextAnim 0 the default result from super is
        // returned.
        if (nextAnim != 0) {
            Animation animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    if (enter) {
                        tabListener.onEvent();
                    }
                }

                @Override
                public void onAnimationEnd(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            return animation;
        }
        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    /**
     * Order here is the tab order: mine, hot, latest. It pairs with the titles array in
     * TeamTabAdapter.
     */
    private List<BaseTopFragment> createFragments() {
        List<BaseTopFragment> fragments = new ArrayList<>();

        MyTeamFragment myTeamFragment = new MyTeamFragment();
        HotTeamFragment hotTeamFragment = new HotTeamFragment();
        LatestTeamFragment latestTeamFragment = new LatestTeamFragment();

        fragments.add(myTeamFragment);
        fragments.add(hotTeamFragment);
        fragments.add(latestTeamFragment);
        return fragments;
    }

    public static class TeamTabAdapter extends FragmentPagerAdapter {
        List<BaseTopFragment> fragments;

        public TeamTabAdapter(FragmentManager fm, List<BaseTopFragment> fragments) {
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

        private static final String titles[] = new String[]{"我的", "热门", "最新"};

        @Override
        public CharSequence getPageTitle(int position) {
            // With three fragments the modulo maps positions 0 to 2 to themselves, so each title
            // matches the fragment at the same index.
            final int pagerPosition = position % getCount();
            return titles[pagerPosition];
        }
    }
}
