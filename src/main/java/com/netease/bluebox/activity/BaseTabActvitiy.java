/*
 * Builds a tab screen in which a sliding tab strip is tied to a ViewPager whose pages are the
 * fragments and titles a subclass returns from getFragments and getTitles. onCreate builds the
 * nested TabAdapter once and gives it to both the pager and the strip. The current-fragment lookup
 * and result forwarding both go through that adapter, so they must not be called before onCreate.
 * The adapter records the pager's primary page in currentPosition and writes back whatever
 * fragment the manager actually attaches, so lookups reach live instances. Two header icons start
 * hidden, and only the first can be shown through setRightIcon.
 */
package com.netease.bluebox.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.netease.bluebox.R;
import com.netease.bluebox.fragment.BaseFragment;
import com.netease.bluebox.view.SlidingTabLayout;
import com.netease.ypw.android.business.activity.BaseActivity;

import java.util.List;

public abstract class BaseTabActvitiy extends BaseActivity {

    private ViewPager viewPager;
    private SlidingTabLayout tabLayout;
    private TabAdapter tabAdapter;
    private ImageView icon1, icon2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_tab);
        tabLayout = (SlidingTabLayout) findViewById(R.id.tab);
        // Each tab is inflated from tab_top, and its label is the view with id text inside it.
        tabLayout.setCustomTabView(R.layout.tab_top, R.id.text);
        tabLayout.setUnselectedTextColor(getResources().getColor(R.color.ColorBody));
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // getTitles and getFragments are called once here, and the adapter keeps those exact
        // lists. instantiateItem later calls set on the fragment list, so a subclass must return a
        // list that supports set.
        tabAdapter = new TabAdapter(getSupportFragmentManager(), getTitles(), getFragments());
        viewPager.setAdapter(tabAdapter);
        tabLayout.setupWithViewPager(viewPager);
        viewPager.setCurrentItem(0);
        this.icon1 = (ImageView) findViewById(R.id.icon1);
        this.icon2 = (ImageView) findViewById(R.id.icon2);
        // INVISIBLE rather than GONE, so both icons keep their space in the header while hidden.
        this.icon1.setVisibility(View.INVISIBLE);
        this.icon2.setVisibility(View.INVISIBLE);
    }

    /**
     * Passing a null drawable keeps whatever image icon1 already has; only its visibility and
     * click action change.
     */
    public void showBackIcon() {
        setRightIcon(true, null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * With show false, only the visibility changes. The old drawable and listener stay on the view
     * and return on the next show. icon2 is never changed here.
     */
    public void setRightIcon(boolean show, Drawable icon, View.OnClickListener onClickListener) {
        if (show) {
            icon1.setVisibility(View.VISIBLE);
            if (icon != null)
                icon1.setImageDrawable(icon);
            icon1.setOnClickListener(onClickListener);
        } else {
            icon1.setVisibility(View.INVISIBLE);
        }
    }

    public abstract List<BaseFragment> getFragments();

    public abstract List<String> getTitles();

    /**
     * Before the pager reports a primary page this returns the first fragment, since
     * currentPosition starts at 0. It returns null only for a null list or a position past its
     * end.
     */
    public Fragment getCurrentFragment() {
        return tabAdapter.getCurrentFragment();
    }

    /**
     * Every page fragment receives the result, not just the visible one, so each must check
     * requestCode itself.
     */
    protected void dispatchActivityResult(int requestCode, int resultCode, Intent data) {
        tabAdapter.dispatchActivityResult(requestCode, resultCode, data);
    }

    public static class TabAdapter extends FragmentPagerAdapter {

        private List<String> titles;
        private List<BaseFragment> fragments;
        private int currentPosition;

        private TabAdapter(FragmentManager fm, List<String> titles, List<BaseFragment> fragments) {
            super(fm);
            this.titles = titles;
            this.fragments = fragments;
            this.currentPosition = 0;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            currentPosition = position;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The manager may hand back a restored fragment instead of the one from getItem; that
            // one takes its place.
            Object item = super.instantiateItem(container, position);
            // After this write, getItem, getCurrentFragment and dispatchActivityResult all see the
            // attached instance. The cast requires that instance to be a BaseFragment.
            fragments.set(position, (BaseFragment) item);
            return item;
        }

        @Override
        public int getCount() {
            return fragments == null ? 0 : fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The position wraps by the page count, so with three fragments position 5 maps to
            // index 2. A title list shorter than that gives an empty title.
            int index = position % getCount();
            if (index < titles.size()) {
                return titles.get(index);
            }
            return "";
        }

        private Fragment getCurrentFragment() {
            if (fragments != null && currentPosition < fragments.size()) {
                return fragments.get(currentPosition);
            }
            return null;
        }

        private void dispatchActivityResult(int requestCode, int resultCode, Intent data) {
            if (fragments != null) {
                // A null fragment list forwards nothing.
                for (Fragment fragment : fragments) {
                    fragment.onActivityResult(requestCode, resultCode, data);
                }
            }
        }
    }
}
