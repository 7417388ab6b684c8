/*
 * Tests the inbox reached through the message route and the MessageLoader behind its comment and
 * like tabs, using the IM client under Robolectric. Each test logs the shared IMManager out, then
 * back in as a user named after a per-instance nanoTime run tag. Notice accounts carry the same
 * tag, so mine can filter out messages left by earlier tests. A notice account is one whose IM
 * profile has a type extension (comment, comment_like or life_extend), and the loader gathers
 * messages by that type. The UI tests drive the activity through an ActivityController and end its
 * lifecycle themselves.
 */
package com.netease.bluebox.activity;

import static com.netease.bluebox.team.TeamTest.find;
import static com.netease.bluebox.team.TeamTest.onScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.netease.bluebox.R;
import com.netease.bluebox.api.ApiService;
import com.netease.bluebox.backend.BackendStub;
import com.netease.bluebox.comment.detail.CommentDetailActivity;
import com.netease.bluebox.data.User;
import com.netease.bluebox.fragment.CommentMessageFragment;
import com.netease.bluebox.fragment.ScoreFragmentTest;
import com.netease.bluebox.fragment.CommentMessageFragment.MessageLoader;
import com.netease.bluebox.im.CustomMessage.CommentAttachment;
import com.netease.bluebox.im.CustomMessage.LifeExtendAttachment;
import com.netease.bluebox.thread.ThreadJobsTest;
import com.netease.bluebox.thread.ui.ThreadDetailActivity;
import com.netease.bluebox.view.SlidingTabLayout;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.msg.MessageBuilder;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import unnamed.IMManager;
import unnamed.IMManagerTest;
import unnamed.MessageTypes;
import unnamed.Router;

/** The message inbox (route "message", the Me tab's messages row) and the loader of its notice tabs. */
@RunWith(RobolectricTestRunner.class)
public class MessageListTabActivityTest {
    /**
     * A singleton, so the login and unread counts carry over between tests until setUp logs in
     * again.
     */
    private final IMManager im = IMManager.getInstance();
    /**
     * JUnit creates a new instance for each test, so every test gets its own tag, and every
     * account id here ends with it.
     */
    private final String run = String.valueOf(System.nanoTime());
    /**
     * The listener does nothing; tests read the loader's messages and state directly after
     * loadData returns.
     */
    private final MessageLoader loader = new MessageLoader(new CommentMessageFragment.MessageListener() {
        public void onMessagesLoaded(List<IMMessage> m) { }
        public void onMessageChanged(IMMessage m) { }
        public void onStateChanged(int s) { }
    });

    @Before
    public void setUp() {
        // Logs out first, so this test's login starts a fresh account named with its run tag.
        im.logout();
        im.login("me" + run, "token");
    }

    /** One of the server's notice accounts: its IM profile says what it sends. */
    private String account(String name, String type, CommentAttachment first) {
        String acc = name + run;
        // The first message arrives before the type is set, so getUserInfo already has a profile
        // for acc to return.
        IMManagerTest.arrive(acc, first);
        im.getUserInfo(acc).getExtensionMap().put("type", type);
        return acc;
    }

    /**
     * Keeps only sessions whose id ends with this run's tag, which drops messages from accounts
     * made by other tests.
     */
    private List<IMMessage> mine(List<IMMessage> loaded) {
        List<IMMessage> out = new ArrayList<>();
        for (IMMessage m : loaded) {
            if (m.getSessionId().endsWith(run)) {
                out.add(m);
            }
        }
        return out;
    }

    private static String text(IMMessage m) {
        // Only valid for comment attachments; any other attachment fails the cast.
        return ((CommentAttachment) m.getAttachment()).data.comment;
    }

    @Test
    @Config(qualifiers = "w480dp-h800dp")
    public void theInboxShowsItsTabsASessionAndACommentNoticeThatLeavingItsTabMarksRead() {
        String friend = "friend" + run;
        NIMClient.getService(MsgService.class).sendMessage(
                MessageBuilder.createTextMessage(friend, SessionTypeEnum.P2P, "see you"), false);
        CommentAttachment notice = IMManagerTest.comment(null);
        notice.data.setContent("nice game");
        notice.data.user = new User();
        notice.data.user.nickname = "Ann";
        account("sys_comment", "comment", notice);
        // The single comment notice counts as unread before the inbox opens.
        assertEquals(1, im.getUnreadCommentCount());

        ActivityController<MessageListTabActivity> c = inbox();
        MessageListTabActivity a = c.get();

        SlidingTabLayout tabs = (SlidingTabLayout) a.findViewById(R.id.tab);
        assertNotNull(find(tabs.getTabView(0), "通知"));
        assertNotNull(find(tabs.getTabView(1), "评论"));
        assertNotNull(find(tabs.getTabView(2), "赞与续命"));

        // the notices page lists the chat session
        View sessions = a.getSupportFragmentManager().getFragments().get(0).getView();
        onScreen(sessions);
        assertTrue(onScreen(find(sessions, friend)));

        ViewPager pager = (ViewPager) a.findViewById(R.id.pager);
        View page = comments(a);
        // The tap moved the pager to page 1.
        assertEquals(1, pager.getCurrentItem());
        assertTrue(onScreen(find(page, "Ann")));
        assertNotNull(find(page, "nice game"));

        // Leaving the comments tab marks its notices read, which brings the unread count to zero.
        pager.setCurrentItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, im.getUnreadCommentCount());
        // Runs the rest of the lifecycle so the activity ends within this test.
        c.pause().stop().destroy();
    }

    /** The inbox as the route "message" opens it. */
    private static ActivityController<MessageListTabActivity> inbox() {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        // The route must resolve; the intent it records is then built into the activity.
        assertTrue(Router.builder().setUrl("ypwv2://activity/message").open(from));
        Intent intent = shadowOf(from).getNextStartedActivity();
        ActivityController<MessageListTabActivity> c = Robolectric.buildActivity(MessageListTabActivity.class, intent).setup();
        // Runs what setup posted, such as the first loads of the tab pages.
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    /** Taps the comments tab; its page. */
    private static View comments(MessageListTabActivity a) {
        ((View) ((SlidingTabLayout) a.findViewById(R.id.tab)).getTabView(1).getParent()).performClick();
        // One second of looper time for the tab click and the page's load.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // the pager's scroll to the page moves on drawn frames, which no test draws: one frame's step
        ((ViewPager) a.findViewById(R.id.pager)).computeScroll();
        // The second fragment in the manager's list is taken as the comments page.
        View page = a.getSupportFragmentManager().getFragments().get(1).getView();
        onScreen(page);
        return page;
    }

    @Test
    public void aCommentNoticesDetailOpensItsPost() throws Exception {
        BackendStub backend = BackendStub.start();
        // A post by one new user and a comment on it by a second new user.
        int post = backend.addThread(backend.addUser(ScoreFragmentTest.map()), 0, ThreadJobsTest.post("Cave guide", "<p>North cave</p>"));
        int comment = backend.addComment("thread", post, backend.addUser(ScoreFragmentTest.map("nickname", "Ann")), ScoreFragmentTest.map("content", "<p>nice</p>"));
        // the server's comment notice carries the comment as the backend answers it
        ScoreFragmentTest.signInGuest();
        CommentAttachment notice = new CommentAttachment();
        // The notice carries the comment exactly as the API returns it, including the post it
        // belongs to.
        notice.data = ApiService.getInstance().commentSource.getComment(comment).toBlocking().first();
        notice.data.subType = "comment";
        account("sys_comment", "comment", notice);

        ActivityController<MessageListTabActivity> c = inbox();
        comments(c.get()).findViewById(R.id.content_group).performClick();
        // The row's click starts from the application context, so the intent is read from the
        // application's shadow.
        Intent reply = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity detail = Robolectric.buildActivity(CommentDetailActivity.class, reply).setup().get();
        // The app-bar text button of the comment detail opens its post, passing the post's id
        // extra.
        detail.findViewById(R.id.secondary_activity_appbar_textbtn).performClick();
        Intent opened = shadowOf(detail).getNextStartedActivity();
        assertEquals(ThreadDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(post, opened.getIntExtra("id", 0));
        c.pause().stop().destroy();
    }

    @Test
    public void aPostCommentNoticeWithoutGameInfoOpensItsReply() {
        // A post comment notice without game info; clicking it must still open the comment detail.
        CommentAttachment notice = IMManagerTest.comment("no game");
        notice.data.type = "thread";
        account("sys_comment", "comment", notice);

        ActivityController<MessageListTabActivity> c = inbox();
        comments(c.get()).findViewById(R.id.content_group).performClick();
        Intent reply = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CommentDetailActivity.class.getName(), reply.getComponent().getClassName());
        c.pause().stop().destroy();
    }

    @Test
    public void commentsOfTwoAccountsComeNewestFirstTwentyAPageAndOlderPagesFollowTheAnchor() throws Exception {
        // Each of the two comment accounts starts with a first notice, so there are 25 messages in
        // all.
        String a = account("sys_comment_a", "comment", IMManagerTest.comment("first"));
        String b = account("sys_comment_b", "comment", IMManagerTest.comment("first"));
        // The next 23 alternate between the accounts; the 1 ms sleeps give each a later time, so
        // newest first runs from c22 down to c0.
        for (int i = 0; i < 23; i++) {
            Thread.sleep(1);
            IMManagerTest.arrive(i % 2 == 0 ? a : b, IMManagerTest.comment("c" + i));
        }
        loader.setType(MessageLoader.MESSAGE_COMMENT);
        loader.loadData();
        List<IMMessage> page = loader.getMessages();
        // The first page holds 20 messages, c22 down to c3; c2, c1, c0 and the two first notices
        // remain for the next page.
        assertEquals(20, page.size());
        assertEquals(MessageLoader.STATE_IDLE, loader.getState());
        assertEquals("c22", text(page.get(0)));
        assertEquals("c3", text(page.get(19)));

        // A second loadData continues from the anchor, the oldest message shown, and appends the
        // rest.
        loader.loadData();
        List<IMMessage> all = mine(loader.getMessages());
        // After filtering with mine, 20 plus 5 makes 25, the last being a first notice; nothing is
        // left, so the state is complete.
        assertEquals(25, all.size());
        assertEquals("first", text(all.get(24)));
        assertEquals(MessageLoader.STATE_COMPLETE, loader.getState());
    }

    @Test
    public void theLikeTabTakesLikesAndLifeExtendsAndMarkingAllReadClearsBoth() throws Exception {
        // Each account's first message is a comment, which the like tab does not take.
        String likes = account("sys_like", "comment_like", IMManagerTest.comment("c"));
        String lives = account("sys_life", "life_extend", IMManagerTest.comment("c"));
        IMManagerTest.arrive(likes, IMManagerTest.like(1));
        // The sleep makes the life extend strictly newer than the like, so it comes first in the
        // list.
        Thread.sleep(2);
        LifeExtendAttachment life = new LifeExtendAttachment();
        life.data = new LifeExtendAttachment.LifeExtend();
        IMManagerTest.arrive(lives, life);
        loader.setType(MessageLoader.MESSAGE_LIKE);
        loader.loadData();
        // the accounts' comments are neither and stay out
        List<IMMessage> shown = mine(loader.getMessages());
        assertEquals(2, shown.size());
        assertTrue(MessageTypes.isLifeExtend(shown.get(0)));
        assertTrue(im.isNewLike(shown.get(1)));
        // Before marking, the life extend counts as unread and the like counts as new.
        assertEquals(1, im.getUnreadLifeExtendCount());

        // A single markAllRead clears both kinds.
        loader.markAllRead();
        assertFalse(im.isNewLike(shown.get(1)));
        assertFalse(im.isNewLifeExtend(shown.get(0)));
        assertEquals(0, im.getUnreadLikeCount() + im.getUnreadLifeExtendCount());
        // one arriving while the tab is open goes on top
        Thread.sleep(2);
        // arrive returns the sent message, which must already be element 0 of this loader's list
        // with no further loadData.
        assertEquals(IMManagerTest.arrive(likes, IMManagerTest.like(2)), loader.getMessages().get(0));
    }
}
