/*
 * Login screen that hosts LoginPhoneFragment and LoginEmailFragment as two tabs of a ViewPager.
 * start passes the initial page as the "page" extra along with any caller extras, and onCreate
 * reads it to pick the tab. Activity results go to the fragment on the current tab, and each back
 * press also notifies AccountLoginManager of a logout.
 */
package com.netease.bluebox.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.netease.bluebox.R;
import com.netease.bluebox.activity.SecondaryBaseActivity;
import com.netease.bluebox.view.SlidingTabLayout;

import java.util.ArrayList;
import java.util.List;

import unnamed.VectorDrawableUtils;
import unnamed.AccountLoginManager;

public class LoginActivity extends SecondaryBaseActivity {


    /**
     * Only whether the page value is zero or not matters in onCreate; a null bundle adds no
     * extras.
     */
    public static void start(Activity from, int startPage, Bundle bundle) {
        Intent intent = new Intent(from, LoginActivity.class);
        intent.putExtra("page", startPage);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        intent.putExtras(intent);
        from.startActivity(intent);
    }

    @Override
    protected String getPageName() {
        return "Login";
    }

    private ViewPager viewPager;
    private LoginPagerAdapter pagerAdapter;
    private int pendingRequestCode = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        closeProgressDialog();

        // A missing extra defaults to 0, the first tab.
        int startPage = getIntent().getIntExtra("page", 0);
        setContentView(R.layout.activity_login);
        initAppBar(R.id.appbar,
                VectorDrawableUtils.getTintedVector(R.drawable.icon_72_goback, R.color.ColorIconSecondary),
                "登录",
                null,
                null,
                null,
                null
        );
        // The app bar icon goes through onBackPressed, so it also triggers the logout
        // notification.
        appBarIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        appBarLine.setVisibility(View.GONE);
        SlidingTabLayout tabLayout = (SlidingTabLayout) findViewById(R.id.tab);
        viewPager = (ViewPager) findViewById(R.id.pager);
        List<Fragment> fragments = new ArrayList<>();
        fragments.add(new LoginPhoneFragment());
        fragments.add(new LoginEmailFragment());
        pagerAdapter = new LoginPagerAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
        // Any non-zero page opens the second tab; page 2, for example, also selects index 1.
        if (startPage != 0) {
            viewPager.setCurrentItem(1);
        }
    }

    /**
     * Serves fragments from the list built in onCreate; getItem returns the same instances that
     * onActivityResult forwards results to.
     */
    class LoginPagerAdapter extends FragmentPagerAdapter {

        List<Fragment> fragments;

        private LoginPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments != null ? fragments.size() : 0;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Only the first two positions get titles; any other position gets an empty title.
            return position == 0 ? "手机账号" : position == 1 ? "网易邮箱" : "";
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result matching pendingRequestCode resets it to -1 and finishes the activity on
        // RESULT_OK; every other result goes to the fragment on the current tab.
        if (requestCode == pendingRequestCode) {
            pendingRequestCode = -1;
            if (resultCode == RESULT_OK) {
                finish();
            }
        } else {
            int position = viewPager.getCurrentItem();
            Fragment fragment = pagerAdapter.getItem(position);
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after the default back handling, on every back press, including one from the app
        // bar icon.
        AccountLoginManager.getInstance().notifyLogout();
    }

}
