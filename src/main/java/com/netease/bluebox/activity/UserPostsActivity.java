/*
 * Hosts a single UserPostsFragment for the uid from the intent, tagged other_post, inside the
 * container view. After recreation it reuses the fragment already held under the tag "fragment"
 * instead of adding another.
 */
package com.netease.bluebox.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.netease.bluebox.R;
import com.netease.bluebox.fragment.BaseFragment;
import com.netease.bluebox.fragment.UserPostsFragment;

import unnamed.VectorDrawableUtils;

public class UserPostsActivity extends SecondaryBaseActivity {

  private int uid;

  @Override
  protected String getPageName() {
    return "UserPosts";
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Reads uid first, so it is set before createFragment runs further down.
    readUid();
    super.onCreate(savedInstanceState);
    setContentView(R.layout.fragment_activity);
    initAppBar(R.id.appbar,
        VectorDrawableUtils.getTintedVector(R.drawable.icon_72_goback, R.color.ColorIconSecondary),
        "帖子", null, null, null, null);

    appBarIcon.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        UserPostsActivity.this.onBackPressed();
      }
    });

    FragmentManager fragmentManager = getSupportFragmentManager();
    // After a configuration change the fragment manager may already hold the fragment. Looking it
    // up by tag avoids adding a second copy.
    Fragment fragment = fragmentManager.findFragmentByTag("fragment");
    if (null == fragment) {
      fragment = createFragment();
    }

    if (fragment != null && !fragment.isAdded()) {
      fragmentManager.beginTransaction()
          .add(R.id.container, fragment, "fragment").commitAllowingStateLoss();
    }
  }

  public BaseFragment createFragment() {
    return UserPostsFragment.newInstance(uid, "other_post");
  }

  public void readUid() {
    // A missing extra leaves uid at -1, and that value is passed on to the fragment.
    uid = getIntent().getIntExtra("uid", -1);
  }

}
