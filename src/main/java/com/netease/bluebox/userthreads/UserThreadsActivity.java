/*
 * Shows one user's posts on a screen with a back-arrow app bar. start passes the user id as the
 * "uid" extra, and onCreate reads it back and hosts a single UserThreadsFragment under the tag
 * "fragment".
 */
package com.netease.bluebox.userthreads;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.netease.bluebox.R;
import com.netease.bluebox.fragment.BaseFragment;
import com.netease.ypw.android.business.activity.SecondaryBaseActivity;

import unnamed.VectorDrawableUtils;

public class UserThreadsActivity extends SecondaryBaseActivity{
    /**
     * Set from the launch intent, and -1 when the "uid" extra is absent.
     */
    private int userId;

    @Override
    public String getScreenName() {
        return "UserPosts";
    }

    public static void start(Context context, int userId) {
        Intent i = new Intent(context, UserThreadsActivity.class);
        i.putExtra("uid", userId);
        context.startActivity(i);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate so userId is set before any base-class setup runs and before
        // createFragment needs it.
        readUidFromIntent();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_activity);

        initAppBar(R.id.appbar, VectorDrawableUtils.getTintedVector(R.drawable.icon_72_goback, R.color.ColorIconSecondary), "帖子", null, null, null, null);
        appBarIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });


        FragmentManager fm = getSupportFragmentManager();
        // After recreation the fragment manager restores the earlier fragment under this tag, so a
        // new one is built only on first launch and none is added twice.
        Fragment f = fm.findFragmentByTag("fragment");
        if(f == null){
            f=createFragment();
        }

        // Add the fragment
        if (f != null && !f.isAdded()) {
            // commitAllowingStateLoss lets the add go through even if the activity state was
            // already saved, instead of throwing.
            fm.beginTransaction()
                    .add(R.id.container, f, "fragment")
                    .commitAllowingStateLoss();
        }
    }

    public BaseFragment createFragment() {
        return UserThreadsFragment.newInstance(userId, "other_post");
    }

    public void readUidFromIntent() {
        Intent i = getIntent();
        userId = i.getIntExtra("uid", -1);
    }
}
