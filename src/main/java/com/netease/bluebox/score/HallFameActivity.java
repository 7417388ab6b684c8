/*
 * Hosts two web tabs that load the same page and differ only in its ltype query value, titled "大咖"
 * and "红人". getFragments and getTitles return lists in matching order. A back press goes first to
 * the current web page's own navigation.
 */
package com.netease.bluebox.score;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.netease.bluebox.activity.BaseTabActvitiy;
import com.netease.bluebox.fragment.BaseFragment;
import com.netease.bluebox.web.WebFragment;

import java.util.ArrayList;
import java.util.List;

public class HallFameActivity extends BaseTabActvitiy {

    @Override
    public String getScreenName() {
        return "HallFameActivity";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showBackIcon();
    }

    @Override
    public List<BaseFragment> getFragments() {
        List<BaseFragment> fragments = new ArrayList<>();

        WebFragment webFragment1 = new WebFragment();
        WebFragment webFragment2 = new WebFragment();
        Bundle bundle1 = new Bundle();
        Bundle bundle2 = new Bundle();
        // Both fragments get switch_handle set to false; their only difference is the URL.
        bundle1.putBoolean("switch_handle", false);
        bundle2.putBoolean("switch_handle", false);
        bundle1.putString("url", "http://portal.example/static/B-Box/bbox-celebrity.html?ltype=1");
        bundle2.putString("url", "http://portal.example/static/B-Box/bbox-celebrity.html?ltype=2");
        webFragment1.setArguments(bundle1);
        webFragment2.setArguments(bundle2);
        fragments.add(webFragment1);
        fragments.add(webFragment2);
        return fragments;
    }

    @Override
    public List<String> getTitles() {
        ArrayList<String> titles = new ArrayList<>();
        titles.add("大咖");
        titles.add("红人");
        return titles;
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getCurrentFragment();
        // If back() returns true the press is consumed; a false result, or a tab that is not a
        // WebFragment, falls back to the normal back behavior.
        if (fragment != null && fragment instanceof WebFragment) {
            boolean tag = ((WebFragment) fragment).back();
            if (!tag) {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After the default handling, the result is also passed on through dispatchActivityResult.
        dispatchActivityResult(requestCode, resultCode, data);
    }
}
