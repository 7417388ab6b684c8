/*
 * Supplies a fixed list of page fragments to a pager and labels each page from a three-entry title
 * array, wrapping the position so every index gets a title.
 */
package com.netease.bluebox.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

public class MessageFragmentPagerAdapter extends FragmentPagerAdapter {

    private String[] titles = { "通知", "评论", "赞与续命" };
    private List<Fragment> fragments;

    public MessageFragmentPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments == null ? null : (Fragment) fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        //先取余再判断
        int newPos = position % titles.length;
        // Position 4, for example, gives 4 % 3 = 1, so the second title is reused.
        return titles[newPos];
    }
}
