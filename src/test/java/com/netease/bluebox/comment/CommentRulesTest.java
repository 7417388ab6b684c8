/*
 * Covers what the comment screens rely on below their UI. It checks how the api mapper reads
 * CommentInfo JSON and how CommentRemotePresenter pages comments and reports likes, hot comments
 * and deletes to its view. It also checks that CommentEditActivity refuses an empty comment. The
 * presenter tests feed it a Recorder view, poll the looper until a recorded field leaves its
 * starting value, then assert on what was recorded. Each test gets a fresh post owned by the
 * device's own user.
 */
package com.netease.bluebox.comment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.netease.bluebox.R;
import com.netease.bluebox.api.ApiService;
import com.netease.bluebox.backend.BackendStub;
import com.netease.bluebox.comment.edit.CommentEditActivity;
import com.netease.bluebox.domain.model.CommentInfo;
import com.netease.bluebox.thread.ThreadJobsTest;

import android.app.Activity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.AccountLoginManager;
import unnamed.CommentContract;
import unnamed.CommentRemotePresenter;
import unnamed.GroupInfo;
import unnamed.MessageCallback;

/** What the comment jobs rest on: the JSON mapping, paging, likes and deletes, the empty-comment check. */
@RunWith(RobolectricTestRunner.class)
public class CommentRulesTest {
    /**
     * Started once for the class; the post made for each test keeps that test's comments apart.
     */
    static BackendStub backend;
    int thread;
    int me;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = BackendStub.start();
    }

    @Before
    public void post() {
        // userOfToken maps the token from registering the device back to its backend user id, so
        // the post and the comments are owned by the device's user.
        me = backend.userOfToken(AccountLoginManager.getInstance().registerDevice().toBlocking().first().strToken);
        thread = backend.addThread(me, 0, ThreadJobsTest.post("Cave guide", "<p>North cave</p>"));
    }

    @Test
    public void theDeserializerReadsTheBackendsKeysAndKeepsDefaultsForAbsentOnes() throws Exception {
        String json = "{\"id\":5,\"like\":3,\"created_at\":1700000000,\"type\":\"thread\",\"sub_type\":\"reply\","
                + "\"comment_type\":\"at\",\"is_liked\":true,\"gid\":9,\"uid\":2,\"reply_count\":1,\"version\":2,"
                + "\"content\":\"<p>hi</p>\",\"comment\":\"hi\",\"user\":{\"id\":2,\"nickname\":\"Ann\"},"
                + "\"reply_user\":{\"id\":3},\"replies\":[{\"id\":6,\"like\":1}],\"images\":[{\"url\":\"u\",\"width\":4}],"
                + "\"reply_comment\":{\"id\":4},\"extra\":{\"name\":\"Cave\",\"uri\":\"ypwv2://x\"}}";
        // The api's own mapper is used, so the mapping under test is the one the app reads
        // responses with.
        CommentInfo c = ApiService.getInstance().mapper.readValue(json, CommentInfo.class);
        // Several backend keys differ from the field names: like fills likeCount, created_at fills
        // publishTime and comment_type fills messageType.
        assertEquals(3, c.likeCount);
        assertEquals(1700000000L, c.publishTime);
        assertEquals("reply", c.subType);
        assertEquals("at", c.messageType);
        assertEquals("thread", c.type);
        assertTrue(c.isLiked);
        assertEquals(9, c.gid);
        assertEquals("Ann", c.user.nickname);
        assertEquals(3, c.replyUser.id);
        assertEquals(1, c.replies.get(0).likeCount);
        assertEquals(4, c.images.get(0).width);
        assertEquals(4, c.replyComment.id);
        assertEquals("<p>hi</p>", c.getContent());
        // This comment, which has a user, can open its detail; the bare one below, which has none,
        // cannot.
        assertTrue(c.canDetail());

        // A null user stays null, while replies, which are absent from this JSON, come out as an
        // empty list rather than null.
        CommentInfo bare = ApiService.getInstance().mapper.readValue("{\"id\":7,\"user\":null}", CommentInfo.class);
        assertNull(bare.user);
        assertTrue(bare.replies.isEmpty());
        assertFalse(bare.canDetail());
    }

    /** Records what CommentRemotePresenter hands its view. */
    static class Recorder implements CommentContract.CommentView {
        /**
         * Each loadComments call appends its list here and its invalidate flag to replaced, so
         * pages.get(n) and replaced.get(n) describe the same call.
         */
        List<List<CommentInfo>> pages = new ArrayList<>();
        List<Boolean> replaced = new ArrayList<>();
        /**
         * Set by setComments, and null until the presenter delivers hot comments.
         */
        List<CommentInfo> hot;
        /**
         * Null until setLoadingState is called, so tests reset it to null to wait for the next
         * load; true follows the last page.
         */
        Boolean finished;
        /**
         * Stays at -1 until removeComment reports an id, and comment ids are compared against it.
         */
        int removed = -1;

        public void setPresenter(CommentContract.CommentActions p) {}
        public void updateComment(CommentInfo c) {}
        public void refreshItem(int id) {}
        public void setExtra(GroupInfo extra) {}
        public void setComments(List<CommentInfo> list) { hot = list; }
        public void loadComments(List<CommentInfo> list, boolean invalidate, int total) { pages.add(list); replaced.add(invalidate); }
        public void removeComment(int id) { removed = id; }
        public void showReportSuccess(int id) {}
        public void openReplyEditor(int replyId, String key, String content) {}
        public void setLoadingState(boolean done) { finished = done; }
        public MessageCallback getSource() { return null; }
    }

    static Map<String, Object> text(String content) {
        Map<String, Object> fields = new HashMap<>();
        fields.put("content", content);
        return fields;
    }

    @Test
    public void commentsComeTenAPageNewestFirstUntilTheLastPage() throws Exception {
        // Twelve comments, c1 to c12, are added in that order, so c12 is the newest.
        for (int i = 1; i <= 12; i++) {
            backend.addComment("thread", thread, me, text("<p>c" + i + "</p>"));
        }
        Recorder view = new Recorder();
        CommentRemotePresenter presenter = new CommentRemotePresenter(view, thread, "thread");
        presenter.start();
        // Polls up to 100 rounds of idle(50) until the first load reports its loading state.
        for (int i = 0; i < 100 && view.finished == null; i++) ThreadJobsTest.idle(50);
        assertEquals(10, view.pages.get(0).size());
        assertEquals("<p>c12</p>", view.pages.get(0).get(0).getContent());
        // The first page replaces the list (invalidate true), and more pages remain (finished
        // false).
        assertTrue(view.replaced.get(0));
        assertFalse(view.finished);

        // Resetting finished to null makes the next loop wait for the second load instead of
        // seeing the first load's flag.
        view.finished = null;
        // refresh(false) loads the next page and appends it: the remaining two, c2 then c1, after
        // which finished is true.
        presenter.refresh(false);
        for (int i = 0; i < 100 && view.finished == null; i++) ThreadJobsTest.idle(50);
        assertEquals(2, view.pages.get(1).size());
        assertEquals("<p>c1</p>", view.pages.get(1).get(1).getContent());
        assertFalse(view.replaced.get(1));
        assertTrue(view.finished);
    }

    @Test
    public void aLikedCommentBecomesHotAndADeletedOneLeavesTheList() throws Exception {
        int liked = backend.addComment("thread", thread, me, text("<p>liked</p>"));
        int gone = backend.addComment("thread", thread, me, text("<p>gone</p>"));
        Recorder view = new Recorder();
        CommentRemotePresenter presenter = new CommentRemotePresenter(view, thread, "thread");
        // The like and the delete are sent before start, so their results are already on the
        // backend when the list loads.
        presenter.likeComment(liked);
        presenter.deleteComment(gone);
        // Waits for removeComment, through which the delete reports back to the view.
        for (int i = 0; i < 100 && view.removed < 0; i++) ThreadJobsTest.idle(50);
        assertEquals(gone, view.removed);

        presenter.start();
        for (int i = 0; i < 100 && (view.finished == null || view.hot == null); i++) ThreadJobsTest.idle(50);
        // The one liked comment is the single hot comment, with likeCount 1, and the deleted one
        // is absent from the first page.
        assertEquals(1, view.hot.size());
        assertEquals(liked, view.hot.get(0).id);
        assertEquals(1, view.hot.get(0).likeCount);
        assertEquals(1, view.pages.get(0).size());
        assertEquals(liked, view.pages.get(0).get(0).id);
    }

    @Test
    public void anEmptyCommentIsRefusedAndNothingIsSent() throws Exception {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        CommentEditActivity.start(from, 7, thread, "thread", "Cave guide", true);
        CommentEditActivity edit = Robolectric.buildActivity(CommentEditActivity.class,
                shadowOf(from).getNextStartedActivity()).setup().get();
        ThreadJobsTest.idle(300);
        // Presses send with nothing typed.
        edit.findViewById(R.id.secondary_activity_appbar_textbtn).performClick();
        ThreadJobsTest.idle(300);
        assertEquals("请输入有效内容", ShadowToast.getTextOfLatestToast());
        // The total for the fresh post is 0, so nothing reached the backend.
        assertEquals(0, ApiService.getInstance().commentSource.getComments("thread", thread, 0, 10, 1)
                .toBlocking().first().getTotal());
    }
}
