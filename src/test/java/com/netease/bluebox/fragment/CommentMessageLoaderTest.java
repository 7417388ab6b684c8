package com.netease.bluebox.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.netease.bluebox.fragment.CommentMessageFragment.MessageLoader;
import com.netease.bluebox.im.CustomMessage.CommentAttachment;
import com.netease.bluebox.im.CustomMessage.LifeExtendAttachment;
import com.netease.nimlib.sdk.msg.model.IMMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import unnamed.IMManager;
import unnamed.IMManagerTest;
import unnamed.MessageTypes;

/** The inbox tabs' loader: notices of all the server's accounts of a kind, merged newest first, a page at a time. */
@RunWith(RobolectricTestRunner.class)
public class CommentMessageLoaderTest {
    private final IMManager im = IMManager.getInstance();
    private final List<Integer> states = new ArrayList<>();
    private final MessageLoader loader = new MessageLoader(new CommentMessageFragment.MessageListener() {
        @Override public void onMessagesLoaded(List<IMMessage> messages) { }
        @Override public void onMessageChanged(IMMessage message) { }
        @Override public void onStateChanged(int state) { states.add(state); }
    });
    private final String run = String.valueOf(System.nanoTime());

    @Before
    public void setUp() {
        im.logout2();
        im.login2("me" + run, "token");
    }

    private String account(String name, String type) {
        String acc = name + run;
        IMManagerTest.arrive(acc, IMManagerTest.comment("first"));
        im.getUserInfo2(acc).getExtensionMap().put("type", type);
        return acc;
    }

    private List<IMMessage> mine(List<IMMessage> loaded) {
        List<IMMessage> out = new ArrayList<>();
        for (IMMessage m : loaded) {
            if (m.getSessionId().endsWith(run)) {
                out.add(m);
            }
        }
        return out;
    }

    @Test
    public void commentsOfTwoAccountsComeNewestFirstTwentyAPageAndOlderPagesFollowTheAnchor() throws Exception {
        String a = account("sys_comment_a", "comment");
        String b = account("sys_comment_b", "comment");
        for (int i = 0; i < 23; i++) {
            Thread.sleep(1);
            IMManagerTest.arrive(i % 2 == 0 ? a : b, IMManagerTest.comment("c" + i));
        }
        loader.setType(MessageLoader.MESSAGE_COMMENT);
        loader.loadData();
        List<IMMessage> page = loader.getMessages();
        assertEquals(20, page.size());
        assertEquals(MessageLoader.STATE_IDLE, loader.getState());
        assertEquals("c22", text(page.get(0)));
        assertEquals("c3", text(page.get(19)));

        loader.loadData();
        List<IMMessage> all = mine(loader.getMessages());
        assertEquals(25, all.size());
        for (int i = 1; i < loader.getMessages().size(); i++) {
            assertTrue(loader.getMessages().get(i - 1).getTime() >= loader.getMessages().get(i).getTime());
        }
        assertEquals("first", text(all.get(24)));
        assertEquals(MessageLoader.STATE_COMPLETE, loader.getState());
    }

    @Test
    public void theLikeTabTakesLikesAndLifeExtendsAndMarkingAllReadClearsBoth() throws Exception {
        String likes = account("sys_like", "comment_like");
        String lifeAccount = account("sys_life", "life_extend");
        IMManagerTest.arrive(likes, IMManagerTest.like(1));
        Thread.sleep(2);
        LifeExtendAttachment life = new LifeExtendAttachment();
        life.data = new LifeExtendAttachment.LifeExtend();
        life.data.title = "+1 day";
        IMManagerTest.arrive(lifeAccount, life);
        assertEquals(1, im.getUnreadLifeExtendCount());
        loader.setType(MessageLoader.MESSAGE_LIKE);
        loader.loadData();
        List<IMMessage> shown = mine(loader.getMessages());
        // the accounts' comments are neither and stay out
        assertEquals(2, shown.size());
        assertTrue(MessageTypes.isLifeExtend(shown.get(0)));
        assertTrue(MessageTypes.isLike(shown.get(1)));
        assertTrue(im.isNewLike(shown.get(1)));

        loader.markAllRead();
        assertFalse(im.isNewLike(shown.get(1)));
        assertFalse(im.isNewLifeExtend(shown.get(0)));
        assertEquals(0, im.getUnreadLikeCount());
        assertEquals(0, im.getUnreadLifeExtendCount());

        Thread.sleep(2);
        // one arriving while the tab is open goes on top
        IMMessage late = IMManagerTest.arrive(likes, IMManagerTest.like(2));
        assertEquals(late, loader.getMessages().get(0));
        assertTrue(im.isNewLike(late));
    }

    private static String text(IMMessage m) {
        return ((CommentAttachment) m.getAttachment()).data.comment;
    }
}
