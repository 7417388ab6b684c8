package com.netease.bluebox.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.netease.bluebox.R;
import com.netease.bluebox.data.User;
import com.netease.bluebox.im.CustomMessage.CommentAttachment;
import com.netease.bluebox.view.SlidingTabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.IMManager;
import unnamed.IMManagerTest;
import unnamed.Router;

/** The message inbox as the route "message" (the Me tab's messages row) opens it. */
@RunWith(RobolectricTestRunner.class)
public class MessageListTabActivityTest {

    private static boolean shows(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return true;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (shows(((ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void theInboxShowsItsTabsAndACommentNoticeThatLeavingItsTabMarksRead() {
        IMManager im = IMManager.getInstance();
        im.logout2();
        im.login2("me", "token");
        // the server's comment account tells of a comment; its IM profile says what it sends
        String sys = "sys_comment" + System.nanoTime();
        CommentAttachment notice = IMManagerTest.comment(null);
        notice.data.setContent("nice game");
        notice.data.subType = "comment";
        notice.data.user = new User();
        notice.data.user.nickname = "Ann";
        IMManagerTest.arrive(sys, notice);
        im.getUserInfo2(sys).getExtensionMap().put("type", "comment");
        assertEquals(1, im.getUnreadCommentCount());

        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(Router.builder().setUrl("ypwv2://activity/message").open(from));
        Intent intent = shadowOf(from).getNextStartedActivity();
        MessageListTabActivity a = Robolectric.buildActivity(MessageListTabActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        SlidingTabLayout tabs = (SlidingTabLayout) a.findViewById(R.id.tab);
        assertTrue(shows(tabs.getTabView(0), "通知"));
        assertTrue(shows(tabs.getTabView(1), "评论"));
        assertTrue(shows(tabs.getTabView(2), "赞与续命"));

        ViewPager pager = (ViewPager) a.findViewById(R.id.pager);
        ((View) tabs.getTabView(1).getParent()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pager.getCurrentItem());
        View page = a.getSupportFragmentManager().getFragments().get(1).getView();
        page.measure(0, 0);
        page.layout(0, 0, 480, 800);
        assertTrue(shows(page, "Ann"));
        assertTrue(shows(page, "nice game"));

        pager.setCurrentItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, im.getUnreadCommentCount());
    }
}
