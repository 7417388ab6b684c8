/*
 * Runs the comment flows end to end on a BackendStub. A comment written in CommentEditActivity
 * must appear under the post and in the user's own list, and CommentDetailActivity is replied from
 * through its reply buttons, long-press menu and send button. Other tests open a comment whose
 * author no longer exists and leave the editor while the emoji panel's timer is pending. Before
 * each test a device is registered and a fresh post by a new user is created, and every test reads
 * that post's id from thread. The screens are started as the app does it: the static start or
 * launch method is called from a bare Activity, the intent it started is built into the screen,
 * and ThreadJobsTest helpers idle it.
 */
package com.netease.bluebox.comment;

import static com.netease.bluebox.team.TeamTest.onScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.netease.bluebox.R;
import com.netease.bluebox.activity.ProfileScreensTest;
import com.netease.bluebox.backend.BackendStub;
import com.netease.bluebox.comment.detail.CommentDetailActivity;
import com.netease.bluebox.comment.edit.CommentEditActivity;
import com.netease.bluebox.richeditor.RichEditor;
import com.netease.bluebox.team.TeamTest;
import com.netease.bluebox.thread.ThreadJobsTest;
import com.netease.bluebox.thread.ui.ThreadDetailActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import com.netease.bluebox.api.ApiService;
import com.netease.bluebox.data.User;
import com.netease.bluebox.domain.model.CommentInfo;

import java.util.List;

import unnamed.AccountManager;
import unnamed.AccountLoginManager;
import unnamed.LoginRequest;
import unnamed.ReplyComment;
import unnamed.TokenResponse;

/** Comments: writing one in CommentEditActivity, replying in CommentDetailActivity. */
@RunWith(RobolectricTestRunner.class)
public class CommentJobsTest {
    static BackendStub backend;
    /**
     * Id of the post created in post() for the current test.
     */
    int thread;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = BackendStub.start();
    }

    @Before
    public void post() {
        // Registering a device gives later calls a token, while the post itself belongs to a
        // separately added user, Writer.
        AccountLoginManager.getInstance().registerDevice().toBlocking().first();
        Map<String, Object> user = new HashMap<>();
        user.put("nickname", "Writer");
        thread = backend.addThread(backend.addUser(user), 0, ThreadJobsTest.post("Cave guide", "<p>North cave</p>"));
    }

    @Test
    @Config(qualifiers = "w480dp-h800dp")
    public void aCommentWrittenInCommentEditActivityIsListedUnderThePost() throws Exception {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        // Starts the editor from a plain Activity; the intent it started is then used to build
        // CommentEditActivity.
        CommentEditActivity.start(from, 7, thread, "thread", "Cave guide", true);
        Intent intent = shadowOf(from).getNextStartedActivity();
        CommentEditActivity edit = Robolectric.buildActivity(CommentEditActivity.class, intent).setup().get();
        // Lets the editor's page and its views settle before the controls are checked.
        ThreadJobsTest.idle(300);
        // the emoji button opens the emoji pager; the picture button asks for a picture
        View emoji = edit.findViewById(R.id.emoji);
        assertTrue(onScreen(emoji));
        emoji.performClick();
        ThreadJobsTest.idle(400);
        assertTrue(onScreen(edit.findViewById(R.id.emoji_pager)));
        View picture = edit.findViewById(R.id.picture);
        assertTrue(onScreen(picture));
        picture.performClick();
        // The picture button starts an ACTION_PICK request for a result rather than a plain
        // activity.
        assertEquals(Intent.ACTION_PICK, shadowOf(edit).getNextStartedActivityForResult().intent.getAction());
        // The user types (the editor page reports the text) and sends.
        ((RichEditor) edit.findViewById(R.id.content)).new Bridge().onTextChange("<p>Thanks for the map</p>");
        ThreadJobsTest.idle(100);
        edit.findViewById(R.id.secondary_activity_appbar_textbtn).performClick();
        // Sending ends with a dialog, and the loop waits up to 100 rounds of idle(50) for it. Once
        // the dialog is dismissed, the editor's result code is 10.
        for (int i = 0; i < 100 && ShadowDialog.getLatestDialog() == null; i++) {
            ThreadJobsTest.idle(50);
        }
        ShadowDialog.getLatestDialog().dismiss();
        ThreadJobsTest.idle(100);
        assertEquals(10, shadowOf(edit).getResultCode());

        // The thread detail is opened by post id through the id extra.
        Intent open = new Intent(from, ThreadDetailActivity.class).putExtra("id", thread);
        Activity detail = Robolectric.buildActivity(ThreadDetailActivity.class, open).setup().get();
        String shown = ThreadJobsTest.idleUntilShown(detail, "Thanks for the map");
        assertTrue(shown, shown.contains("Thanks for the map"));
        // and in 我的发表's comments
        Activity mine = ProfileScreensTest.deliveries(0);
        assertTrue(ThreadJobsTest.idleUntilShown(mine, "Thanks for the map").contains("Thanks for the map"));
    }

    @Test
    @Config(qualifiers = "w480dp-h800dp")
    public void aCommentsDetailOffersReplyButtonsAMenuAndSendsAReply() throws Exception {
        // The comment's HTML content is set directly as a backend field, and the detail screen
        // shows its text.
        Map<String, Object> fields = new HashMap<>();
        fields.put("content", "<p>Where is the exit?</p>");
        Map<String, Object> author = new HashMap<>();
        author.put("nickname", "Mia");
        int comment = backend.addComment("thread", thread, backend.addUser(author), fields);
        // Replying takes a formal (logged-in) account.
        TokenResponse login = ApiService.getInstance().api.login(
                LoginRequest.create("reader@example.com", "urs-token", User.LOGIN_TYPE_EMAIL)).toBlocking().first();
        AccountManager.switchAccount(login.user, login.token);
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        // The last argument is null; the intent this started is then used to build the detail
        // screen.
        CommentDetailActivity.launch(from, "Cave guide", "thread", thread, comment, null);
        Activity detail = Robolectric.buildActivity(CommentDetailActivity.class,
                shadowOf(from).getNextStartedActivity()).setup().get();
        String shown = ThreadJobsTest.idleUntilShown(detail, "Where is the exit?");
        assertTrue(shown, shown.contains("Where is the exit?"));

        // the comment's reply button aims the input at its author
        View row = TeamTest.item(detail.findViewById(R.id.related_comments_list), "Mia");
        View reply = row.findViewById(R.id.user_comment_reply);
        assertTrue(onScreen(reply));
        reply.performClick();
        EditText input = (EditText) detail.findViewById(R.id.game_comment_bottom_edit);
        // The hint is also passed as the assertion message, so a failure shows what the hint said.
        assertTrue(String.valueOf(input.getHint()), String.valueOf(input.getHint()).contains("Mia"));

        // a long press on the author offers 复制/举报
        row.findViewById(R.id.user_name_chunk).performLongClick();
        ThreadJobsTest.idle(100);
        View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        TextView copy = (TextView) menu.findViewById(R.id.comment_copy);
        TextView report = (TextView) menu.findViewById(R.id.comment_report);
        assertEquals("复制", copy.getText().toString());
        assertEquals("举报", report.getText().toString());
        assertTrue(onScreen(copy));
        assertTrue(onScreen(report));
        copy.performClick();
        assertEquals("复制成功", ShadowToast.getTextOfLatestToast());

        input.setText("East side");
        View send = detail.findViewById(R.id.game_commemt_post_btn);
        assertTrue(onScreen(send));
        send.performClick();
        List<CommentInfo> replies = null;
        // Polls the backend's replies to the comment, with idle(50) between tries and at most 100
        // tries, until the sent reply is there.
        for (int i = 0; i < 100 && (replies == null || replies.isEmpty()); i++) {
            ThreadJobsTest.idle(50);
            replies = ApiService.getInstance().commentSource.getReplys(comment, 0, 10, 0).toBlocking().first().data;
        }
        assertEquals("East side", replies.get(0).comment);
        // The reply belongs to the logged-in email user, not to the device account.
        assertEquals(login.user.id, replies.get(0).user.id);
        shown = ThreadJobsTest.idleUntilShown(detail, "East side");
        assertTrue(shown, shown.contains("East side"));
        // The input is cleared once the reply is sent and shown.
        assertEquals("", input.getText().toString());
    }

    @Test
    @Config(qualifiers = "w480dp-h800dp")
    public void aCommentWhoseAuthorIsGoneOpensAndItsRepliesCanStillBeAnswered() throws Exception {
        Map<String, Object> fields = new HashMap<>();
        fields.put("content", "<p>Who left this?</p>");
        // the author's account no longer exists, so the comment comes without a user
        int comment = backend.addComment("thread", thread, 987654, fields);
        TokenResponse login = ApiService.getInstance().api.login(
                LoginRequest.create("replier@example.com", "urs-token", User.LOGIN_TYPE_EMAIL)).toBlocking().first();
        AccountManager.switchAccount(login.user, login.token);
        int kai = backend.addUser(Collections.<String, Object>singletonMap("nickname", "Kai"));
        // The reply is created over the api while the email user is logged in, and its row is
        // later found by that user's nickname.
        ApiService.getInstance().commentSource.createReply(comment, ReplyComment.create("Not me", kai)).toBlocking().first();
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        CommentDetailActivity.launch(from, "Cave guide", "thread", thread, comment, null);
        Activity detail = Robolectric.buildActivity(CommentDetailActivity.class,
                shadowOf(from).getNextStartedActivity()).setup().get();
        String shown = ThreadJobsTest.idleUntilShown(detail, "Not me");
        assertTrue(shown, shown.contains("Who left this?") && shown.contains("Not me"));

        // answering the authorless comment is refused; answering the reply after it works
        EditText input = (EditText) detail.findViewById(R.id.game_comment_bottom_edit);
        ViewGroup list = (ViewGroup) detail.findViewById(R.id.related_comments_list);
        // Child 0 of the list is the authorless comment, and its reply button leaves the input
        // disabled.
        list.getChildAt(0).findViewById(R.id.user_comment_reply).performClick();
        assertFalse(input.isEnabled());
        // The reply row has its own reply button, which enables the input and puts the replier's
        // name in the hint.
        TeamTest.item(list, login.user.nickname).findViewById(R.id.user_comment_reply).performClick();
        assertTrue(input.isEnabled());
        assertTrue(String.valueOf(input.getHint()), String.valueOf(input.getHint()).contains(login.user.nickname));
    }

    @Test
    public void leavingTheCommentEditorJustAfterOpeningTheEmojiPanelClosesItCleanly() throws Exception {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        CommentEditActivity.start(from, 7, thread, "thread", "Cave guide", true);
        ActivityController<CommentEditActivity> edit = Robolectric.buildActivity(CommentEditActivity.class,
                shadowOf(from).getNextStartedActivity()).setup();
        edit.get().findViewById(R.id.emoji).performClick();
        // Back is pressed right after the emoji click, before the panel's timer has run, and the
        // lifecycle is then driven to destroy.
        edit.get().onBackPressed();
        edit.pause().stop().destroy();
        // the emoji panel's timer runs out after the screen is gone
        ThreadJobsTest.idle(400);
        // The test holds if the timer firing after destroy throws nothing, and isDestroyed
        // confirms the lifecycle reached its end.
        assertTrue(edit.get().isDestroyed());
    }
}
