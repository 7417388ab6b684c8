package com.netease.bluebox.comment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.netease.bluebox.R;
import com.netease.bluebox.activity.ProfileScreensTest;
import com.netease.bluebox.backend.BackendStub;
import com.netease.bluebox.comment.detail.CommentDetailActivity;
import com.netease.bluebox.comment.edit.CommentEditActivity;
import com.netease.bluebox.richeditor.RichEditor;
import com.netease.bluebox.thread.ThreadJobsTest;
import com.netease.bluebox.thread.ui.ThreadDetailActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

import com.netease.bluebox.api.ApiService;
import com.netease.bluebox.data.User;
import com.netease.bluebox.domain.model.CommentInfo;

import java.util.List;

import unnamed.AccountManager;
import unnamed.AccountManager2;
import unnamed.LoginRequest;
import unnamed.TokenResponse;

/** Comments: writing one in CommentEditActivity, replying in CommentDetailActivity. */
@RunWith(RobolectricTestRunner.class)
public class CommentJobsTest {
    static BackendStub backend;
    int thread;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = BackendStub.start();
    }

    @Before
    public void post() {
        AccountManager2.getInstance().registerDevice().toBlocking().first();
        Map<String, Object> user = new HashMap<>();
        user.put("nickname", "Writer");
        thread = backend.addThread(backend.addUser(user), 0, ThreadJobsTest.post("Cave guide", "<p>North cave</p>"));
    }

    @Test
    @Config(qualifiers = "h1500dp")
    public void aCommentWrittenInCommentEditActivityIsListedUnderThePost() throws Exception {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        CommentEditActivity.start(from, 7, thread, "thread", "Cave guide", true);
        Intent intent = shadowOf(from).getNextStartedActivity();
        CommentEditActivity edit = Robolectric.buildActivity(CommentEditActivity.class, intent).setup().get();
        ThreadJobsTest.idle(300);
        // The user types (the editor page reports the text) and sends.
        ((RichEditor) edit.findViewById(R.id.content)).new Bridge().onTextChange("<p>Thanks for the map</p>");
        ThreadJobsTest.idle(100);
        edit.findViewById(R.id.secondary_activity_appbar_textbtn).performClick();
        for (int i = 0; i < 100 && ShadowDialog.getLatestDialog() == null; i++) {
            ThreadJobsTest.idle(50);
        }
        ShadowDialog.getLatestDialog().dismiss();
        ThreadJobsTest.idle(100);
        assertEquals(10, shadowOf(edit).getResultCode());

        Intent open = new Intent(from, ThreadDetailActivity.class).putExtra("id", thread);
        Activity detail = Robolectric.buildActivity(ThreadDetailActivity.class, open).setup().get();
        String shown = ThreadJobsTest.idleUntilShown(detail, "Thanks for the map");
        assertTrue(shown, shown.contains("Thanks for the map"));
        // and in 我的发表's comments
        Activity mine = ProfileScreensTest.deliveries(0);
        assertTrue(ThreadJobsTest.idleUntilShown(mine, "Thanks for the map").contains("Thanks for the map"));
    }

    @Test
    @Config(qualifiers = "h1500dp")
    public void aReplySentFromCommentDetailActivityIsShownUnderTheComment() throws Exception {
        Map<String, Object> fields = new HashMap<>();
        fields.put("content", "<p>Where is the exit?</p>");
        int comment = backend.addComment("thread", thread, backend.addUser(new HashMap<String, Object>()), fields);
        // Replying takes a formal (logged-in) account.
        TokenResponse login = ApiService.getInstance().api.login(
                LoginRequest.create("reader@example.com", "urs-token", User.LOGIN_TYPE_EMAIL)).toBlocking().first();
        AccountManager.switchAccount(login.user, login.token);
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        CommentDetailActivity.launch(from, "Cave guide", "thread", thread, comment, null);
        Activity detail = Robolectric.buildActivity(CommentDetailActivity.class,
                shadowOf(from).getNextStartedActivity()).setup().get();
        String shown = ThreadJobsTest.idleUntilShown(detail, "Where is the exit?");
        assertTrue(shown, shown.contains("Where is the exit?"));

        ((EditText) detail.findViewById(R.id.game_comment_bottom_edit)).setText("East side");
        detail.findViewById(R.id.game_commemt_post_btn).performClick();
        List<CommentInfo> replies = null;
        for (int i = 0; i < 100 && (replies == null || replies.isEmpty()); i++) {
            ThreadJobsTest.idle(50);
            replies = ApiService.getInstance().commentSource.getReplys(comment, 0, 10, 0).toBlocking().first().data;
        }
        assertEquals("East side", replies.get(0).comment);
        assertEquals(login.user.id, replies.get(0).user.id);
        shown = ThreadJobsTest.idleUntilShown(detail, "East side");
        assertTrue(shown, shown.contains("East side"));
        assertEquals("", ((EditText) detail.findViewById(R.id.game_comment_bottom_edit)).getText().toString());
    }
}
