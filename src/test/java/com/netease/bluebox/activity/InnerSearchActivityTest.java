/*
 * Exercises InnerSearchActivity, the picker started for a result with a type (1 for games, 2 for
 * users, 3 for groups, as used here), against a BackendStub seeded once per class. search builds a
 * plain host activity, calls InnerSearchActivity.start from it, and builds the picker from the
 * recorded intent. It then drains the list shown before any keyword, types the keyword and clicks
 * search. list waits until the adapter has rows and lays the RecyclerView out, so view holders
 * exist for reading texts and clicking. Each test registers a device token first, so the picker's
 * requests are sent as that device.
 */
package com.netease.bluebox.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.netease.bluebox.R;
import com.netease.bluebox.backend.BackendStub;
import com.netease.bluebox.data.User;
import com.netease.bluebox.thread.ui.ThreadEditActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** The picker the post editor opens (InnerSearchActivity.start) to @ a user or name a game. */
@RunWith(RobolectricTestRunner.class)
public class InnerSearchActivityTest {
    /**
     * Seeded once in startBackend and shared by all tests; tests that add data use names that no
     * other test searches for.
     */
    private static BackendStub backend;
    /**
     * Ids kept to compare against what the picker hands back.
     */
    private static int alice;
    private static int game;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = BackendStub.start();
        // Seeded names share the Zq prefix, so a keyword such as zqalice matches exactly one user
        // and nothing else; the lowercase keywords show that matching ignores case.
        alice = backend.addUser(map("nickname", "ZqAliceWonder"));
        backend.addUser(map("nickname", "Bob"));
        game = backend.addGame(map("name_cn", "ZqStarSea"));
        Map<String, Object> ocean = map("name_cn", "Ocean");
        // The largest possible download count places this game first among the hot games shown
        // before a keyword.
        ocean.put("download_count", Integer.MAX_VALUE);
        backend.addGame(ocean);
        // Twelve matching users, more than a page of ten, so the second page can be tested.
        for (int i = 0; i < 12; i++) {
            backend.addUser(map("nickname", "ZqPager" + i));
        }
        Map<String, Object> team = map("name", "ZqStarTeam");
        // 1250 posts, which the group row shows in thousands.
        team.put("post_count", 1250);
        backend.addThreadGroup(team);
    }

    static Map<String, Object> map(String key, Object value) {
        // Copied into a HashMap because callers put further keys, and a singletonMap would refuse
        // them.
        return new HashMap<>(Collections.singletonMap(key, value));
    }

    /** Opens the picker of a type for a result and searches the keyword. */
    static Activity search(int type, String keyword) throws Exception {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        // Robolectric records the started intent instead of launching it, so the intent is taken
        // from the host's shadow.
        InnerSearchActivity.start(from, type, 7);
        Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
        Activity a = Robolectric.buildActivity(InnerSearchActivity.class, intent).setup().get();
        // the list shown before a keyword (hot games, the @ list) comes first
        for (int i = 0; i < 25; i++) {
            // 25 rounds of 20 ms give the request for the pre-keyword list about half a second to
            // complete before a keyword is sent.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (keyword != null) {
            type(a, keyword);
        }
        // Waits for rows even when keyword is null, so the pre-keyword list is also ready when
        // returned.
        list(a);
        return a;
    }

    static void type(Activity a, String keyword) {
        ((EditText) a.findViewById(R.id.edit)).setText(keyword);
        a.findViewById(R.id.search).performClick();
    }

    static String text(RecyclerView list, int i, int id) {
        // findViewHolderForAdapterPosition returns null for a position that has not been laid out,
        // which makes this throw; call it only after list.
        return ((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(id)).getText().toString();
    }

    /** The result list, laid out once the backend's answer arrived. */
    static RecyclerView list(Activity a) throws Exception {
        RecyclerView list = (RecyclerView) a.findViewById(R.id.recyclerview);
        // At most 100 rounds of 20 ms, about 2 s; if no rows arrive the loop just ends and the
        // caller's count assertion fails.
        for (int i = 0; i < 100 && list.getAdapter().getItemCount() == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Nothing draws the view in these tests, so measuring and laying it out at 480 by 800 is
        // what creates the view holders used for texts and clicks.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list;
    }

    @Before
    public void deviceToken() {
        // Blocks until the device registration answers, so every test holds a device token before
        // the picker sends requests.
        unnamed.AccountLoginManager.getInstance().registerDevice().toBlocking().first();
    }

    @Test
    public void aUserFoundByPartOfTheNameIsHandedBack() throws Exception {
        Activity a = search(2, "zqalice");
        RecyclerView list = list(a);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("ZqAliceWonder", text(list, 0, R.id.name));

        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        ShadowActivity shadow = shadowOf(a);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // The picked user is handed back as a serializable extra under user.
        assertEquals(alice, ((User) shadow.getResultIntent().getSerializableExtra("user")).id);
        assertTrue(a.isFinishing());
    }

    @Test
    public void aGameFoundIsHandedBackByItsId() throws Exception {
        Activity a = search(1, "zqstar");
        RecyclerView list = list(a);
        assertEquals(1, list.getAdapter().getItemCount());
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // A game is handed back only by id under gid; the default -1 would show that the extra is
        // missing.
        assertEquals(game, shadowOf(a).getResultIntent().getIntExtra("gid", -1));
    }

    @Test
    public void aGameWhosePackIsOnlyAnApkShowsItsSize() throws Exception {
        Map<String, Object> apkOnly = map("name_cn", "ZqApkOnly");
        // A single pack with only a size: 2 * 1024 * 1024 bytes is shown as 2.0M.
        apkOnly.put("packs", Collections.singletonList(map("size", 2 * 1024 * 1024)));
        backend.addGame(apkOnly);
        RecyclerView list = list(search(1, "zqapkonly"));
        assertEquals("2.0M", text(list, 0, R.id.size));
    }

    @Test
    public void beforeAKeywordTheAtListAndHotGamesShowAndAnEmptyKeywordChangesNothing() throws Exception {
        // Makes the current device user follow the seeded user, who then becomes the only entry in
        // the @ list.
        backend.addFollow(backend.userOfToken(unnamed.AccountManager.getTokenHeader().strToken), alice);
        Activity users = search(2, null);
        RecyclerView list = list(users);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("ZqAliceWonder", text(list, 0, R.id.name));
        // An empty keyword sends no search, so the @ list stays as it was.
        type(users, "");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ZqAliceWonder", text(list(users), 0, R.id.name));

        RecyclerView games = list(search(1, null));
        assertEquals("Ocean", text(games, 0, R.id.name));
    }

    @Test
    public void moreMatchesThanAPageComeOnScrollingAndGroupsAreFound() throws Exception {
        RecyclerView list = list(search(2, "zqpager"));
        // ten rows and the footer
        assertEquals(11, list.getAdapter().getItemCount());
        // Reducing the height to 300 makes the ten rows overflow, so scrolling far down reaches
        // the footer and asks for the next page.
        list.layout(0, 0, 480, 300);
        list.scrollBy(0, 10000);
        // Up to 100 rounds of 100 ms of looper time; 12 items means all twelve matching users are
        // listed.
        for (int i = 0; i < 100 && list.getAdapter().getItemCount() != 12; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertEquals(12, list.getAdapter().getItemCount());

        // Type 3 searches groups; zqstar also matches a game name, and that game must not appear
        // here.
        Activity teams = search(3, "zqstar");
        list = list(teams);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("ZqStarTeam", text(list, 0, R.id.name_textView));
        // 1250 is 1.25 thousand and is shown as 1.2k, so the second decimal is cut off rather than
        // rounded up.
        assertEquals("1.2k", text(list, 0, R.id.count_textView));
    }

    @Test
    public void fromThePostEditorTheUserPickedIsInsertedAsAMention() throws Exception {
        // A new group is created for the editor, so it has a group to post in.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ThreadEditActivity.class)
                .putExtra("mode", 1).putExtra("g", backend.addThreadGroup(map("name", "ZqEditors"))).putExtra("type", 2);
        ThreadEditActivity edit = Robolectric.buildActivity(ThreadEditActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View page = edit.getSupportFragmentManager().getFragments().get(0).getView();
        // The editor's user button starts the picker for a result; the recorded intent is the one
        // InnerSearchActivity receives.
        page.findViewById(R.id.user).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(edit).getNextStartedActivityForResult();
        Activity a = Robolectric.buildActivity(InnerSearchActivity.class, picker.intent).setup().get();
        type(a, "zqalice");
        list(a).findViewHolderForAdapterPosition(0).itemView.performClick();

        // Delivers the picker's result code and intent to the editor the way the system does after
        // the picker finishes.
        shadowOf(edit).receiveResult(picker.intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
        // the editor's page loads (as the system's WebView reports it): the calls held for it run
        WebView body = (WebView) page.findViewById(R.id.html);
        // The shadow WebView never loads a page, so onPageFinished is called by hand with the
        // view's own url.
        shadowOf(body).getWebViewClient().onPageFinished(body, body.getUrl());
        String script = shadowOf(body).getLastEvaluatedJavascript();
        // The script is also the failure message, so a failed check shows what was sent to the
        // page.
        assertTrue(script, script.contains("ZqAliceWonder"));
    }
}
