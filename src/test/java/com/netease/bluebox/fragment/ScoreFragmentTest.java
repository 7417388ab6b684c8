/*
 * Robolectric tests of the score tab in TopActivity, its detail and single-battle screens, and the
 * hall of fame, run against a BackendStub. Tests seed users, score servers, overall records and
 * battles. They sign a user in through the same API calls the app uses, open TopActivity and wait
 * with idleUntil for its background loads before reading rows. Rows are read from the RecyclerView
 * after a forced 480 by 2400 layout. signIn, signInGuest, idleUntil and map are public static
 * helpers shared with other test classes.
 */
package com.netease.bluebox.fragment;

import static com.netease.bluebox.team.TeamTest.onScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import android.widget.ListView;
import android.widget.PopupWindow;

import com.netease.bluebox.R;
import com.netease.bluebox.account.LoginActivity;
import com.netease.bluebox.activity.SwitchAccountActivity;
import com.netease.bluebox.score.HallFameActivity;
import com.netease.bluebox.view.SlidingTabLayout;
import com.netease.bluebox.web.WebFragment;
import com.netease.bluebox.activity.DetailScoreActivity;
import com.netease.bluebox.activity.TopActivity;
import com.netease.bluebox.api.ApiService;
import com.netease.bluebox.backend.BackendStub;
import com.netease.bluebox.data.User;
import com.netease.bluebox.score.bean.PerGameScore;
import com.netease.bluebox.score.singlebattle.SingleBattleActivity;
import com.netease.bluebox.view.RadarView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import unnamed.AccountManager;
import unnamed.AccountLoginManager;
import unnamed.GameDataManager;
import unnamed.LoginRequest;
import unnamed.TokenResponse;

/** Tab 1: the signed-in user's role record and battles, the detail screen with its radar, one battle. */
@RunWith(RobolectricTestRunner.class)
public class ScoreFragmentTest {
    private static BackendStub backend;

    @BeforeClass
    public static void start() throws Exception {
        backend = BackendStub.start();
    }

    /** A formal account added to the backend and signed in as the app does after login; returns its id. */
    public static int signIn(String name, Map<String, Object> fields) {
        // Copies fields, leaving the caller's map alone, and adds nickname, an email-style bind
        // name and the email login type before adding the user. The device is registered before
        // the login call, and each blocking call finishes on the test thread before switchAccount
        // makes the user current.
        Map<String, Object> user = new HashMap<>(fields);
        user.put("nickname", name);
        user.put("bind_username", name + "@example.com");
        user.put("login_type", User.LOGIN_TYPE_EMAIL);
        int uid = backend().addUser(user);
        AccountLoginManager.getInstance().registerDevice().toBlocking().first();
        TokenResponse login = ApiService.getInstance().api.login(
                LoginRequest.create(name + "@example.com", "urs-token", User.LOGIN_TYPE_EMAIL)).toBlocking().first();
        AccountManager.switchAccount(login.user, login.token);
        return uid;
    }

    /** Registers the device and makes its guest user the current one (as AppContext's start does); returns its id. */
    public static int signInGuest() {
        AccountLoginManager.getInstance().registerDevice().toBlocking().first();
        User user = ApiService.getInstance().api.getMyUserInfo().toBlocking().first();
        AccountManager.setCurrentUser(user);
        return user.id;
    }

    /**
     * Wraps the checked IOException so the call can be used where only unchecked exceptions may be
     * thrown.
     */
    private static BackendStub backend() {
        try {
            return BackendStub.start();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper (its clock too) while background requests complete, until the condition holds (bounded). */
    public static void idleUntil(java.util.concurrent.Callable<Boolean> done) throws Exception {
        // Each round advances the looper's clock by 20 ms, so delayed posts run too, and sleeps 20
        // ms so background threads progress. After at most 10 seconds the condition is called once
        // more and asserted.
        long end = System.currentTimeMillis() + 10000;
        while (!done.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertTrue("condition not reached in time", done.call());
    }

    /**
     * Takes keys and values in turn; keys must be Strings, and an odd count throws. Example:
     * map("a", 1, "b", 2) gives {a=1, b=2}.
     */
    public static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    private static RecyclerView list(Activity top) {
        // Measures and lays out the whole window at exactly 480 by 2400 on each call, so the
        // RecyclerView under refresh_layout binds the rows a test reads.
        View root = top.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 2400);
        return findRecycler(top.findViewById(R.id.refresh_layout));
    }

    /** The row at an adapter position, scrolled into view. */
    private static View row(Activity top, int position) {
        // After the scroll, list lays out again so the holder exists;
        // findViewHolderForAdapterPosition gives null for a position with no holder.
        list(top).scrollToPosition(position);
        return list(top).findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Searches depth-first; returns the first RecyclerView found, or null.
     */
    private static RecyclerView findRecycler(View v) {
        if (v instanceof RecyclerView) {
            return (RecyclerView) v;
        }
        for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            RecyclerView r = findRecycler(((android.view.ViewGroup) v).getChildAt(i));
            if (r != null) {
                return r;
            }
        }
        return null;
    }

    @Test
    @Config(qualifiers = "w480dp-h800dp")
    public void aSignedInRoleSeesItsRecordAndBattlesAndTheSummaryOpensTheRadar() throws Exception {
        int uid = signIn("scorer", map());
        backend.addScoreServer(7, "North");
        backend.putOverallScore(uid, 7, map("role_name", "Hawk", "total", 12, "total_wins", 3, "rating", 1520.4,
                "rank", 123456, "survive_rating", 80, "win_rating", 25, "rating_rating", 60, "combat_rating", 140, "stable_rating", 50));
        // b2 is the newer battle; its synthesis_score 88 and role_name Hawk are what the single
        // battle screen shows below.
        backend.addBattle(uid, map("server", 7, "space", "b1", "create_time", 1000, "kill", 2, "grade", 3, "game_type", 1));
        backend.addBattle(uid, map("server", 7, "space", "b2", "create_time", 2000, "kill", 9, "grade", 1, "rank", 1,
                "game_type", 4, "damage", 700, "synthesis_score", 88, "role_name", "Hawk"));

        Activity top = Robolectric.buildActivity(TopActivity.class, new Intent()).setup().get();
        // Four adapter items, with the newest battle at position 2.
        idleUntil(() -> list(top).getAdapter().getItemCount() == 4);
        View overall = row(top, 0);
        assertEquals("Hawk", ((TextView) overall.findViewById(R.id.nickname)).getText().toString());
        assertEquals("North", ((TextView) overall.findViewById(R.id.server_name)).getText().toString());
        assertEquals("总场数 12", ((TextView) overall.findViewById(R.id.total_game_count)).getText().toString());
        // 123456 is 12.3456 ten-thousands, shown with one decimal as 12.3w.
        assertEquals("12.3w", ((TextView) overall.findViewById(R.id.rank)).getText().toString());
        // newest battle first
        assertEquals("9", ((TextView) row(top, 2).findViewById(R.id.kill_count)).getText().toString());
        // b2, with grade 1, shows level S here and on its own screen.
        assertEquals("S", ((TextView) row(top, 2).findViewById(R.id.level)).getText().toString());

        assertTrue(onScreen(overall.findViewById(R.id.summary_layout)));
        overall.findViewById(R.id.summary_layout).performClick();
        Intent detail = shadowOf(top).getNextStartedActivity();
        assertEquals(DetailScoreActivity.class.getName(), detail.getComponent().getClassName());
        Activity d = Robolectric.buildActivity(DetailScoreActivity.class, detail).setup().get();
        RadarView radar = (RadarView) d.findViewById(R.id.radar);
        assertTrue(onScreen(radar));
        // the stat rows below the radar, scrolled to
        for (int id : new int[] {R.id.kill_count, R.id.average_suvive_time, R.id.quad_rating}) {
            assertTrue(onScreen(d.findViewById(id)));
        }
        // survive, win, rating, combat, stable; above 100 is held at 100
        assertEquals("存活\n80.0", radar.getXAxis().getFormattedLabel(0));
        assertEquals("Rating\n60.0", radar.getXAxis().getFormattedLabel(2));
        assertEquals("战斗\n100.0", radar.getXAxis().getFormattedLabel(3));

        // a battle row opens that battle
        row(top, 2).performClick();
        Intent battle = shadowOf(top).getNextStartedActivity();
        assertEquals(SingleBattleActivity.class.getName(), battle.getComponent().getClassName());
        // The battle travels as the Serializable extra "data"; its battleId is b2's "space" value.
        PerGameScore score = (PerGameScore) battle.getSerializableExtra("data");
        assertNotNull(score);
        assertEquals("b2", score.battleId);
        Activity s = Robolectric.buildActivity(SingleBattleActivity.class, battle).setup().get();
        // One looper pass lets the screen bind the battle it was given.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Hawk", ((TextView) s.findViewById(R.id.nickname)).getText().toString());
        assertEquals("88", ((TextView) s.findViewById(R.id.rating_value)).getText().toString());
        assertEquals("North", ((TextView) s.findViewById(R.id.server_name)).getText().toString());
        assertEquals("S", ((TextView) s.findViewById(R.id.level)).getText().toString());
        assertEquals("/本场人数4", ((TextView) s.findViewById(R.id.total_num)).getText().toString());
        assertTrue(onScreen(s.findViewById(R.id.kill)) && onScreen(s.findViewById(R.id.nickname)));
        // share: the battle cut above the player's row, with the banner, saved for the share
        File picture = new File(s.getExternalCacheDir(), "share_image.png");
        // Deleted first, so a non-empty file afterwards proves this share wrote it; the toast
        // expected below says the share target is not installed.
        picture.delete();
        View share = s.findViewById(R.id.secondary_activity_appbar_btn3);
        assertTrue(onScreen(share));
        share.performClick();
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("未安装微信", ShadowToast.getTextOfLatestToast());
        assertTrue(picture.length() > 0);
    }

    private static Activity top() {
        return Robolectric.buildActivity(TopActivity.class, new Intent()).setup().get();
    }

    @Test
    public void aGuestSeesTheLoginPromptAndARoleWithoutBattlesTheErrorView() throws Exception {
        // A guest is made current: the registered device's token together with its own user info.
        String token = AccountLoginManager.getInstance().registerDevice().toBlocking().first().strToken;
        AccountManager.switchAccount(ApiService.getInstance().api.getMyUserInfo().toBlocking().first(), token);
        Activity guest = top();
        // Without a formal account the first empty view shows and the list stays empty; its login
        // button starts LoginActivity.
        idleUntil(() -> guest.findViewById(R.id.empty1).getVisibility() == View.VISIBLE);
        assertEquals(0, list(guest).getAdapter().getItemCount());
        guest.findViewById(R.id.login_btn).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(guest).getNextStartedActivity().getComponent().getClassName());

        int uid = signIn("nobattles", map());
        backend.addScoreServer(11, "Quiet");
        // A role with no battles brings the second empty view instead of the first.
        backend.putOverallScore(uid, 11, map("role_name", "Idle"));
        Activity top = top();
        idleUntil(() -> top.findViewById(R.id.empty2).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, top.findViewById(R.id.empty1).getVisibility());
        top.findViewById(R.id.switch_account_btn).performClick();
        assertEquals(SwitchAccountActivity.class.getName(), shadowOf(top).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void battlesComeTwentyAPageAndTheServerPickerReloadsThePickedServer() throws Exception {
        int uid = signIn("pager", map());
        backend.addScoreServer(8, "East");
        backend.addScoreServer(9, "West");
        backend.putOverallScore(uid, 8, map("role_name", "EastRole"));
        backend.putOverallScore(uid, 9, map("role_name", "WestRole"));
        // 25 battles on server 8 with create_time 5000 to 5024. The first page holds the 20
        // newest, so item 0 is e24.
        for (int i = 0; i < 25; i++) {
            backend.addBattle(uid, map("server", 8, "space", "e" + i, "create_time", 5000 + i, "kill", i));
        }
        backend.addBattle(uid, map("server", 9, "space", "w0", "create_time", 100, "kill", 42));
        GameDataManager data = GameDataManager.getInstance();
        Activity top = top();
        idleUntil(() -> data.getItemCount() == 20);
        assertEquals("e24", data.getItemAt(0).space);
        RecyclerView rows = list(top);
        // Scrolling 2000 px each round reaches the list end and loads the remaining five; the
        // oldest, e0, comes last.
        idleUntil(() -> {
            rows.scrollBy(0, 2000);
            return data.getItemCount() == 25;
        });
        assertEquals("e0", data.getItemAt(24).space);

        // The server name opens a popup listing both servers.
        row(top, 0).findViewById(R.id.server_name).performClick();
        PopupWindow picker = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView servers = (ListView) picker.getContentView().findViewById(R.id.list);
        // The popup's ListView is measured and laid out by hand so its two rows exist as children
        // to click.
        servers.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.AT_MOST));
        servers.layout(0, 0, 300, 600);
        assertEquals(2, servers.getChildCount());
        servers.getChildAt(1).performClick();
        // Picking the second row, West, reloads with one battle, w0, and the WestRole record.
        idleUntil(() -> data.getItemCount() == 1 && "WestRole".equals(data.getRole().roleName));
        assertEquals("West", ((TextView) row(top, 0).findViewById(R.id.server_name)).getText().toString());
        assertEquals("42", ((TextView) row(top, 2).findViewById(R.id.kill_count)).getText().toString());
    }

    @Test
    public void aTapOnTheLoadErrorRetriesUnderTheRetrysSearchMessage() throws Exception {
        int uid = signIn("retrier", map());
        backend.addScoreServer(12, "Late");
        // a record the app can't read fails the first load
        backend.putOverallScore(uid, 12, map("role_name", "LateRole", "rank", "unread"));
        Activity top = top();
        // Waits for the failure text with the retry prompt; the record is then made readable
        // before the tap.
        idleUntil(() -> failedText(top).getText().toString().contains("请点击重试"));
        backend.putOverallScore(uid, 12, map("role_name", "LateRole"));
        top.findViewById(R.id.loading_view).performClick();
        // Right after the tap, the same view shows the searching text; it hides once the reload
        // succeeds.
        assertEquals(View.VISIBLE, failedText(top).getVisibility());
        assertEquals("数据搜索中...", failedText(top).getText().toString());
        idleUntil(() -> top.findViewById(R.id.loading_view).getVisibility() == View.GONE);
    }

    private static TextView failedText(Activity top) {
        return (TextView) top.findViewById(R.id.loading_view).findViewById(R.id.loading_failed);
    }

    @Test
    public void theHallOfFameShowsItsTwoWebTabs() {
        // Two tabs of web pages; back from the first finishes the screen.
        HallFameActivity hall = Robolectric.buildActivity(HallFameActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        SlidingTabLayout tabs = (SlidingTabLayout) hall.findViewById(R.id.tab);
        assertEquals("大咖", ((TextView) tabs.getTabView(0).findViewById(R.id.text)).getText().toString());
        assertEquals("红人", ((TextView) tabs.getTabView(1).findViewById(R.id.text)).getText().toString());
        assertTrue(hall.getCurrentFragment() instanceof WebFragment);
        hall.onBackPressed();
        assertTrue(hall.isFinishing());
    }

    @Test
    public void theHallOfFameStillGoesBackAfterItIsRecreated() {
        // After recreate, back must still finish the new instance.
        ActivityController<HallFameActivity> controller = Robolectric.buildActivity(HallFameActivity.class).setup();
        // a rotation: the pager gets back the tabs the manager restored
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        HallFameActivity hall = controller.get();
        hall.onBackPressed();
        assertTrue(hall.isFinishing());
    }
}
