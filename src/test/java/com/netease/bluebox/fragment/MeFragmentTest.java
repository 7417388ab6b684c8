/*
 * Tests the "me" tab of TopActivity and the exp screen's task list for a signed-in user, a guest,
 * and a task claim. Sign-in and the looper wait come from ScoreFragmentTest. Each test seeds the
 * backend stub with a user and tasks, drives the UI, then checks both the views and the state the
 * stub stored. The fixed 480×800 dp screen from the class config is what the onScreen checks
 * measure against.
 */
package com.netease.bluebox.fragment;

import static com.netease.bluebox.fragment.ScoreFragmentTest.idleUntil;
import static com.netease.bluebox.fragment.ScoreFragmentTest.signIn;
import static com.netease.bluebox.fragment.ScoreFragmentTest.signInGuest;
import static com.netease.bluebox.team.TeamTest.onScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.netease.bluebox.R;
import com.netease.bluebox.account.LoginActivity;
import com.netease.bluebox.activity.AboutUsActivity;
import com.netease.bluebox.activity.MedalExpActivity;
import com.netease.bluebox.activity.MessageListTabActivity;
import com.netease.bluebox.activity.TopActivity;
import com.netease.bluebox.activity.UploadImageActivity;
import com.netease.bluebox.activity.UserDeliverActivity;
import com.netease.bluebox.backend.BackendStub;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Map;

import unnamed.AccountManager;
import unnamed.Router;

/** Tab 5: the signed-in user, the prize badge, rows and background upload; the exp screen's tasks and claiming one. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
public class MeFragmentTest {
    /**
     * The stub returned at class setup, used to add tasks and to read back users and task states.
     */
    private static BackendStub backend;

    @BeforeClass
    public static void start() throws Exception {
        backend = BackendStub.start();
    }

    /**
     * Builds a task with progress 1 toward a goal of 3 and a reward of 30, which the exp screen
     * shows as "1/3" and "+30…"; stat is the task's state.
     */
    private static Map<String, Object> task(int id, int stat, String what) {
        return ScoreFragmentTest.map("task_id", id, "stat", stat, "progress", 1, "rewards", 30,
                "task", ScoreFragmentTest.map("description", what, "goal", 3));
    }

    /**
     * Signs in with level 3 and 120 credits and adds two tasks: id 1 with stat 2, the award-ready
     * one, and id 2 with stat 1, which is not ready.
     */
    private static int signInWithTasks(String name) {
        int uid = signIn(name, ScoreFragmentTest.map("level", 3, "credits", 120));
        backend.addTask(uid, task(1, 2, "Share a battle"));
        backend.addTask(uid, task(2, 1, "Post a thread"));
        return uid;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void theMeTabShowsTheSignedInUserItsPrizeBadgeRowsAndTakesANewBackground() throws Exception {
        int uid = signInWithTasks("meuser");
        Activity top = Robolectric.buildActivity(TopActivity.class, new Intent()).setup().get();
        // Clicking the bottom-bar entry switches to the me tab; the wait covers both the user load
        // and the task load that sets the badge.
        top.findViewById(R.id.bottom_bar_personality_clicklayout).performClick();
        idleUntil(() -> top.findViewById(R.id.me_nickname) != null && "meuser".equals(text(top, R.id.me_nickname))
                && top.findViewById(R.id.me_prize_badge).getVisibility() == View.VISIBLE);
        assertEquals("120Yo币", text(top, R.id.credit_num));
        assertEquals("Lv3", ((TextView) top.findViewById(R.id.me_level).findViewById(R.id.text)).getText().toString());
        // only the award-ready task counts
        assertEquals("1", text(top, R.id.me_prize_badge));
        assertEquals(View.GONE, top.findViewById(R.id.me_login).getVisibility());

        // each row shows on the screen and opens its screen; the credits show too
        int[] rows = {R.id.me_messages, R.id.me_prize, R.id.share, R.id.me_deliver};
        // Paired by index with rows: each row's click must start the activity class at the same
        // position.
        Class<?>[] opens = {MessageListTabActivity.class, MedalExpActivity.class, AboutUsActivity.class, UserDeliverActivity.class};
        for (int i = 0; i < rows.length; i++) {
            assertTrue(onScreen(top.findViewById(rows[i])));
            top.findViewById(rows[i]).performClick();
            assertEquals(opens[i].getName(), shadowOf(top).getNextStartedActivity().getComponent().getClassName());
        }
        assertTrue(onScreen(top.findViewById(R.id.credit_num)));

        // a long press on the background picks, crops and uploads a new one, which the user keeps
        top.findViewById(R.id.me_bg).performLongClick();
        // The long press must have started the upload screen, and crop_x is pinned at 540.
        Intent upload = shadowOf(top).getNextStartedActivity();
        assertEquals(UploadImageActivity.class.getName(), upload.getComponent().getClassName());
        assertEquals(540, upload.getIntExtra("crop_x", 0));
        // The faked result carries only the uploaded URL; the wait needs it to reach the current
        // user object, whose field is spelled backgroud, and the assertion after that needs it
        // saved on the backend user.
        shadowOf(top).receiveResult(upload, Activity.RESULT_OK, new Intent().putExtra("upload_image_url", "http://img.example/bg.png"));
        idleUntil(() -> "http://img.example/bg.png".equals(AccountManager.getCurrentUser().backgroud));
        assertEquals("http://img.example/bg.png", backend.getUser(uid).get("background"));
    }

    @Test
    public void aGuestSeesTheSignInEntryWhichOpensTheLoginScreen() throws Exception {
        signInGuest();
        Activity top = Robolectric.buildActivity(TopActivity.class, new Intent()).setup().get();
        top.findViewById(R.id.bottom_bar_personality_clicklayout).performClick();
        // The login entry may not exist until the tab is built, so it is null-checked before its
        // visibility is read.
        idleUntil(() -> top.findViewById(R.id.me_login) != null && top.findViewById(R.id.me_login).getVisibility() == View.VISIBLE);
        View login = top.findViewById(R.id.me_login);
        assertTrue(onScreen(login));
        assertEquals("登录", ((TextView) login).getText().toString());
        login.performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(top).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theExpScreenListsTheTasksAndClaimingAReadyOneSendsIt() throws Exception {
        int uid = signInWithTasks("claimer");
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        // The route opens the exp screen from a throwaway activity, and the intent it started then
        // builds the real one.
        Router.builder().setUrl("ypwv2://activity/my_exp").open(from);
        Activity exp = Robolectric.buildActivity(MedalExpActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
        RecyclerView list = (RecyclerView) exp.findViewById(R.id.recyclerview);
        idleUntil(() -> {
            // Nothing lays the list out in this test, so each wait round measures it and lays it
            // out at 480×800 until both task rows are bound.
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 800);
            return list.getChildCount() == 2;
        });
        View ready = list.getChildAt(0);
        assertEquals("Share a battle", ((TextView) ready.findViewById(R.id.task_description)).getText().toString());
        assertEquals("1/3", ((TextView) ready.findViewById(R.id.task_progress)).getText().toString());
        assertEquals("+30Yo币", ((TextView) ready.findViewById(R.id.task_reward)).getText().toString());
        // Row 1 is task 2, whose stat of 1 leaves its claim button hidden.
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.task_claim).getVisibility());

        ready.findViewById(R.id.task_claim).performClick();
        idleUntil(() -> {
            // The list is laid out again each round so the rebound first row reflects the claim.
            list.layout(0, 0, 480, 800);
            return list.getChildAt(0).findViewById(R.id.task_claim).getVisibility() == View.GONE;
        });
        // Claiming task 1 moves it to state 3 and adds its reward, 120 + 30 = 150 credits, while
        // task 2 stays at state 1.
        assertEquals(3, backend.taskState(uid, 1));
        assertEquals(150, backend.getUser(uid).get("credits"));
        assertEquals(1, backend.taskState(uid, 2));
    }
}
