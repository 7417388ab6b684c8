/*
 * Hosts one user's comment list under an app bar with a back button. start puts the user id in the
 * intent, and onCreate reads it first and passes it to the list fragment. The fragment is looked
 * up by its tag first, so after recreation the existing one is reused and no second copy is added.
 */
package com.netease.bluebox.usercomments;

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

public class UserCommentActivity extends SecondaryBaseActivity {

    @Override
    public String getScreenName() {
        return "MyComments";
    }

    public static void start(Context context, int userId) {
        Intent intent = new Intent(context, UserCommentActivity.class);
        intent.putExtra("uid", userId);
        context.startActivity(intent);
    }

    private int userId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, so userId is already set whenever createFragment is called.
        loadUserId();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_activity);
        initAppBar(R.id.appbar,
                VectorDrawableUtils.getTintedVector(R.drawable.icon_72_goback, R.color.ColorIconSecondary),
                "评论", null,
                null, null, null);
        appBarIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag("fragment");
        if (fragment == null) {
            fragment = createFragment();
        }
        if (fragment != null && !fragment.isAdded()) {
            // commitAllowingStateLoss lets the add go through even after state has been saved, at
            // the cost that the transaction may not be restored.
            fragmentManager.beginTransaction().add(R.id.container, fragment, "fragment").commitAllowingStateLoss();
        }
    }

    public BaseFragment createFragment() {
        return UserCommentListFragment.newInstance(userId);
    }

    public void loadUserId() {
        Intent intent = getIntent();
        // A missing extra yields -1, which the list fragment replaces with the current user's id.
        userId = intent.getIntExtra("uid", -1);
    }
}
