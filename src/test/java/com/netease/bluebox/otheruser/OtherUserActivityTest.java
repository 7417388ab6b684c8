/*
 * Checks OtherUserActivity against a BackendStub that is started once and shared by the whole
 * class. open starts the page the way callers do, and builds it from the intent that start
 * produced. The tests cover another user's page with its sections and the report flow, a user with
 * no content, and one's own page with its shortcut cards. Because the page loads its data over
 * time, every check waits on a condition before it asserts.
 */
package com.netease.bluebox.otheruser;

import static com.netease.bluebox.fragment.ScoreFragmentTest.idleUntil;
import static com.netease.bluebox.fragment.ScoreFragmentTest.map;
import static com.netease.bluebox.fragment.ScoreFragmentTest.signIn;
import static com.netease.bluebox.team.TeamTest.find;
import static com.netease.bluebox.team.TeamTest.laidOut;
import static com.netease.bluebox.team.TeamTest.laidOutShows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.netease.bluebox.R;
import com.netease.bluebox.backend.BackendStub;
import com.netease.bluebox.thread.ui.ThreadEditActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

/** A user's page (OtherUserActivity): header, score, posts and comments; reporting; the blank view; one's own page. */
@RunWith(RobolectricTestRunner.class)
public class OtherUserActivityTest {
    private static BackendStub backend;

    @BeforeClass
    public static void start() throws Exception {
        backend = BackendStub.start();
    }

    private static Activity open(int uid) {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        // The page is built from the intent that start fired, so it gets the uid extra exactly as
        // OtherUserActivity.start sets it.
        OtherUserActivity.start(from, uid);
        return Robolectric.buildActivity(OtherUserActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
    }

    private static int rows(Activity a) {
        // Counts the rows of the main list; for a user with nothing to show, the count is 1, the
        // blank row.
        return ((RecyclerView) a.findViewById(R.id.recyclerview)).getAdapter().getItemCount();
    }

    @Test
    public void anotherUsersPageShowsTheirHeaderScorePostsAndCommentsAndReportsThem() throws Exception {
        int rival = backend.addUser(map("nickname", "rival", "intro", "top fragger"));
        backend.addBoundRole(rival, map("role_id", "r77", "sid", "s1", "role_name", "SniperKing"));
        // The score is stored under the same role_id and sid as the bound role, which is how it
        // matches the role shown on the page.
        backend.putRoleScore(map("role_id", "r77", "sid", "s1", "role_name", "SniperKing", "rating", 1234, "kd", 2.5));
        int post = backend.addThread(rival, 0, map("title", "How I won", "content", "<p>aim low</p>"));
        backend.addComment("thread", post, rival, map("content", "<p>nice map</p>"));
        // The viewer is a different account from rival, so this is another user's page; the check
        // below for the post shortcut text confirms that no shortcut card appears.
        signIn("viewer", map());

        Activity a = open(rival);
        // Waits until the post, the comment and the role name all show, then asserts the rest
        // without waiting again.
        idleUntil(() -> laidOutShows(a, "How I won") && laidOutShows(a, "nice map") && laidOutShows(a, "SniperKing"));
        assertNotNull(find(a.findViewById(R.id.user_detail), "rival"));
        assertNotNull(find(a.findViewById(R.id.user_detail), "top fragger"));
        assertTrue(laidOutShows(a, "Rating 1234"));
        assertTrue(laidOutShows(a, "战绩") && laidOutShows(a, "帖子") && laidOutShows(a, "评论"));
        assertFalse(laidOutShows(a, "去发帖"));

        // the more button opens the menu; its only entry opens the report dialog, which sends the reason typed
        a.findViewById(R.id.secondary_activity_appbar_img3).performClick();
        idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = (ListView) menu.getContentView().findViewById(R.id.list);
        // Builds row 0 straight from the popup list's adapter instead of locating it in the
        // popup's view tree.
        View report = list.getAdapter().getView(0, null, list);
        assertEquals("举报", ((TextView) report).getText().toString());
        report.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.desc)).setText("cheats in ranked");
        dialog.findViewById(R.id.dialog_positive_btn).performClick();
        // The report reaches the backend asynchronously, so this polls the stored reports until
        // the one that was typed in arrives.
        idleUntil(() -> hasReport(rival));
        assertFalse(dialog.isShowing());
    }

    private static boolean hasReport(int uid) {
        List<ObjectNode> reports = backend.getReports();
        for (ObjectNode r : reports) {
            // path() returns a missing node rather than null, so an absent field reads as "" or 0
            // and fails the match without throwing.
            if ("user".equals(r.path("type").asText()) && r.path("gid").asInt() == uid
                    && "cheats in ranked".equals(r.path("desc").asText())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aQuietUserShowsTheBlankViewAndOnesOwnPageShowsTheShortcutCards() throws Exception {
        int quiet = backend.addUser(map("nickname", "quiet"));
        signIn("looker", map());
        Activity a = open(quiet);
        // A row count of 1 means only the blank row is left once the header has loaded.
        idleUntil(() -> find(a.findViewById(R.id.user_detail), "quiet") != null && rows(a) == 1);
        // only the blank row is left: no score, album, posts or comments sections
        assertFalse(laidOutShows(a, "帖子"));
        assertFalse(laidOutShows(a, "评论"));

        // signIn returns the new account's id, and opening that id gives one's own page.
        int me = signIn("owner", map());
        Activity own = open(me);
        idleUntil(() -> laidOutShows(own, "去上传") && laidOutShows(own, "去发帖") && find(own.findViewById(R.id.user_detail), "owner") != null);
        assertTrue(laidOutShows(own, "相册"));
        assertTrue(laidOutShows(own, "帖子"));
        assertFalse(laidOutShows(own, "评论"));
        // On one's own page, app-bar button 3 opens the avatar editor.
        own.findViewById(R.id.secondary_activity_appbar_btn3).performClick();
        assertEquals("com.netease.bluebox.activity.EditAvatarActivity",
                shadowOf(own).getNextStartedActivity().getComponent().getClassName());

        // the post card loads the post config and opens the editor with its lives
        find(laidOut(own.getWindow().getDecorView()), "去发帖").performClick();
        idleUntil(() -> shadowOf(own).peekNextStartedActivity() != null);
        Intent edit = shadowOf(own).getNextStartedActivity();
        assertEquals(ThreadEditActivity.class.getName(), edit.getComponent().getClassName());
        // The editor gets the lives as a list of LIFE_PER_ADD and three times that value; with a
        // value of 10, for example, the list would be [10, 30].
        assertEquals(Arrays.asList(BackendStub.LIFE_PER_ADD, 3 * BackendStub.LIFE_PER_ADD), edit.getIntegerArrayListExtra("life"));
    }
}
