/*
 * Hosts three message tabs in a ViewPager and remembers which one is showing, so that it can be
 * marked read when the user leaves it. The fragment list is built once in onCreate and shared by
 * the pager adapter and markRead. currentPage holds the last selected index: on each page change
 * the old page is marked first and then currentPage moves on, and onDestroy marks the current page
 * once more. Only comment-type fragments react; the notice tab is skipped.
 */
package com.netease.bluebox.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.netease.bluebox.R;
import com.netease.bluebox.adapter.MessageFragmentPagerAdapter;
import com.netease.bluebox.fragment.CommentMessageFragment;
import com.netease.bluebox.fragment.NewNoticeFragment;
import com.netease.bluebox.view.SlidingTabLayout;

import java.util.ArrayList;
import java.util.List;

import unnamed.VectorDrawableUtils;

/**
 * "My messages": tabs for notices, comments, and likes with life-extends (extra "page" picks the
 * first one shown). Leaving the comment or like tab marks what it showed as read.
 */
public class MessageListTabActivity extends SecondaryBaseActivity {
    private ViewPager viewPager;
    private SlidingTabLayout tabLayout;
    private List<Fragment> fragments;
    private int currentPage;

    @Override
    public String getPageName() {
        return "MessageList";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_games);
        initAppBar(R.id.appbar,
                VectorDrawableUtils.getTintedVector(R.drawable.icon_72_goback, R.color.ColorIconSecondary), "我的消息", null, null, null, null);
        appBarIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        appBarLine.setVisibility(View.GONE);

        tabLayout = (SlidingTabLayout) findViewById(R.id.tab);
        viewPager = (ViewPager) findViewById(R.id.pager);

        // the order matches MessageFragmentPagerAdapter's titles: 通知, 评论, 赞与续命
        fragments = new ArrayList<>();
        fragments.add(new NewNoticeFragment());
        fragments.add(CommentMessageFragment.newInstance(CommentMessageFragment.MessageLoader.MESSAGE_COMMENT));
        fragments.add(CommentMessageFragment.newInstance(CommentMessageFragment.MessageLoader.MESSAGE_LIKE));

        viewPager.setAdapter(new MessageFragmentPagerAdapter(getSupportFragmentManager(), fragments));
        // Keeps every tab alive off screen, so the fragments that markRead reaches are never torn
        // down by paging.
        viewPager.setOffscreenPageLimit(fragments.size());
        tabLayout.setupWithViewPager(viewPager);

        int page = getIntent().getIntExtra("page", 0);
        // An out-of-range extra falls back to the first tab; page 5 and page -1 both give 0.
        // markRead can then index fragments without a bounds check.
        currentPage = page >= 0 && page < fragments.size() ? page : 0;
        viewPager.setCurrentItem(currentPage);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Marks the page being left, not the new one, and only then moves currentPage on.
                markRead(currentPage);
                currentPage = position;
            }
        });
    }

    @Override
    public void onDestroy() {
        // The page showing at exit is never left through a page change, so it is marked here
        // before the fragments go away.
        markRead(currentPage);
        super.onDestroy();
    }

    private void markRead(int page) {
        Fragment fragment = fragments.get(page);
        // Index 0 holds the notice fragment, which has no read marking, so it falls through.
        if (fragment instanceof CommentMessageFragment) {
            ((CommentMessageFragment) fragment).refreshData();
        }
    }
}
