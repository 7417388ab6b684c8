/*
 * Shows a user's comments and posts as two tabs of a view pager, for the uid passed in the launch
 * intent. Each fragment reports its item count through an EventCallback. The listener stores the
 * count and calls notifyDataSetChanged so the tab titles are rebuilt with the number. The numeric
 * part of each title gets its own text size.
 */
package com.netease.bluebox.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;

import com.netease.bluebox.R;
import com.netease.bluebox.fragment.UserCommentListFragment;
import com.netease.bluebox.fragment.UserPostsFragment;
import com.netease.bluebox.view.SlidingTabLayout;

import java.util.ArrayList;
import java.util.List;

import unnamed.EventCallback;
import unnamed.VectorDrawableUtils;

public class UserDeliverActivity extends SecondaryBaseActivity {

  private ViewPager viewPager;
  private SlidingTabLayout tabLayout;
  private List<Fragment> fragments;
  private int uid = -1;
  private View.OnClickListener backClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // Reacts only to clicks on the app bar icon, even though the listener is a shared field.
      if (v == appBarIcon) {
        UserDeliverActivity.this.onBackPressed();
      }
    }
  };
  private TabPagerAdapter pagerAdapter;

  @Override
  protected String getPageName() {
    return "UserDelivery";
  }

  public static void launch(Context context, int uid) {
    // A null context is ignored and nothing is launched.
    if (context != null) {
      Intent intent = new Intent(context, UserDeliverActivity.class);
      intent.putExtra("uid", uid);
      context.startActivity(intent);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // A missing extra leaves uid at -1, which is still passed on to both fragments.
    uid = getIntent().getIntExtra("uid", -1);
    setContentView(R.layout.activity_games);
    initAppBar(R.id.appbar,
        VectorDrawableUtils.getTintedVector(R.drawable.icon_72_goback, R.color.ColorIconSecondary), "我的发表", null, null, null, null);
    appBarIcon.setOnClickListener(backClickListener);

    appBarLine.setVisibility(View.GONE);

    tabLayout = (SlidingTabLayout) findViewById(R.id.tab);
    viewPager = (ViewPager) findViewById(R.id.pager);

    // The order of this list fixes the tab positions that getPageTitle relies on: 0 is comments
    // and 1 is posts.
    fragments = new ArrayList<>();
    UserCommentListFragment commentListFragment = UserCommentListFragment.newInstance(uid);
    commentListFragment.addListener(commentCountListener);
    fragments.add(commentListFragment);
    UserPostsFragment userPostsFragment = UserPostsFragment.newInstance(uid, "my_post");
    userPostsFragment.addListener(postCountListener);
    fragments.add(userPostsFragment);

    pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), fragments);
    viewPager.setAdapter(pagerAdapter);

    tabLayout.setupWithViewPager(viewPager);
  }

  /**
   * -1 means no count has been reported yet, and the title then shows only the label.
   */
  private int commentCount = -1;
  private int postCount = -1;
  private EventCallback commentCountListener = new EventCallback() {
    @Override
    public void onEvent(int type, Object... data) {
      if (data.length > 0) {
        // The first data element must be an Integer, because it is unboxed into an int here. Only
        // a count other than -1 triggers a title refresh.
        commentCount = (int) data[0];
        if (commentCount != -1 && pagerAdapter != null) {
          pagerAdapter.notifyDataSetChanged();
        }
      }
    }
  };

  private EventCallback postCountListener = new EventCallback() {
    @Override
    public void onEvent(int type, Object... data) {
      if (data.length > 0) {
        postCount = (int) data[0];
        if (postCount != -1 && pagerAdapter != null) {
          pagerAdapter.notifyDataSetChanged();
        }
      }
    }
  };

  class TabPagerAdapter extends FragmentPagerAdapter {

    List<Fragment> fragments;

    public TabPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
      super(fm);
      this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
      return fragments.get(position);
    }

    @Override
    public int getCount() {
      // Guards against a null list, so a null list yields zero pages instead of an exception.
      return fragments != null ? fragments.size() : 0;
    }

    @Override
    public CharSequence getPageTitle(int position) {
      String text = "";
      if (position == 0) {
        if (commentCount == -1) {
          text = "评论";
        } else {
          text = "评论 " + commentCount;
        }
      } else if (position == 1) {
        if (postCount == -1) {
          text = "帖子";
        } else {
          text = "帖子 " + postCount;
        }
      }
      // Each label is two characters long, so a length over 2 means a count was appended. For
      // example, "评论 12" has length 5, and the span covers indices 2 to 5, the space and the
      // digits. The false argument makes the size a pixel value.
      if (text.length() > 2) {
        SpannableString sp = new SpannableString(text);
        sp.setSpan(
            new AbsoluteSizeSpan(getResources().getDimensionPixelSize(R.dimen.new_font_D), false),
            2,
            text.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        return sp;
      }
      return text;
    }

  }
}
