/*
 * Drives the post screens end to end under Robolectric against one BackendStub per class. Each
 * test seeds the stub with users, threads, groups, teams or games, opens an activity from an
 * Intent or a Router url, then pumps the main looper with real sleeps until the expected text or
 * started activity turns up. Before every test a device is registered and an author named "Writer"
 * is added, so every post has a known nickname to look for on screen. The static polling and
 * text-collecting helpers at the bottom are also called by name from ThreadRulesTest.
 */
package com.netease.bluebox.thread;

import static com.netease.bluebox.fragment.ScoreFragmentTest.idleUntil;
import static com.netease.bluebox.fragment.ScoreFragmentTest.map;
import static com.netease.bluebox.team.TeamTest.find;
import static com.netease.bluebox.team.TeamTest.laidOutShows;
import static com.netease.bluebox.team.TeamTest.onScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.widget.EditText;

import com.netease.bluebox.R;
import com.netease.bluebox.activity.ProfileScreensTest;
import com.netease.bluebox.api.ApiService;
import com.netease.bluebox.backend.BackendStub;
import com.netease.bluebox.domain.model.ThreadInfo;
import com.netease.bluebox.imageselect.ImageSelectActivity;
import com.netease.bluebox.richeditor.RichEditor;
import com.netease.bluebox.thread.ui.ThreadDetailActivity;
import com.netease.bluebox.thread.ui.ThreadEditActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import com.netease.bluebox.data.User;
import com.netease.bluebox.team.TeamTest;
import com.netease.bluebox.thread.ui.ThreadLifeBoardActivity;

import unnamed.AccountManager;
import unnamed.AccountLoginManager;
import unnamed.LoginRequest;
import unnamed.TokenResponse;
import unnamed.Router;
import unnamed.ThreadItem;

/** Posts: opening one through its route, writing one in ThreadEditActivity, the life board. */
@RunWith(RobolectricTestRunner.class)
public class ThreadJobsTest {
    /**
     * One stub for every test of the class, started once. Nothing here clears it between tests, so
     * each test works with the ids its own add calls return rather than fixed ones.
     */
    static BackendStub backend;
    /**
     * Id of the user added in device(). Every thread created here is written by this user, which
     * is why "Writer" shows on the detail screen.
     */
    int author;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = BackendStub.start();
    }

    @Before
    public void device() {
        // toBlocking().first() waits for the registration to complete, so the token exists before
        // any screen or stub call needs it.
        AccountLoginManager.getInstance().registerDevice().toBlocking().first();
        Map<String, Object> user = new HashMap<>();
        user.put("nickname", "Writer");
        author = backend.addUser(user);
    }

    /**
     * Returns a mutable HashMap, so callers can add keys such as "images" or "at_games" before
     * handing it to addThread.
     */
    public static Map<String, Object> post(String title, String content) {
        Map<String, Object> post = new HashMap<>();
        post.put("title", title);
        post.put("content", content);
        return post;
    }

    @Test
    public void aPostOpenedThroughItsRouteShowsItsTitleContentAndWhenItBecomesImmortal() throws Exception {
        // 72 * 3600 = 259200 seconds, which is 72 hours: the figure the banner checked at the end
        // of the test must read.
        backend.putImmortalLife(72 * 3600);
        int id = backend.addThread(author, 0, post("Raid tonight", "<p>Meet at the gate</p>"));
        // A bare set-up Activity gives the router a context whose started activities its shadow
        // records.
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        // open returns true only when the url was handled. The intent it builds is recorded, not
        // launched, so the test builds the detail activity from it below.
        assertTrue(Router.builder().setUrl("ypwv2://activity/thread_detail/" + id).open(from));
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(ThreadDetailActivity.class.getName(), intent.getComponent().getClassName());

        Activity detail = Robolectric.buildActivity(ThreadDetailActivity.class, intent).setup().get();
        // The returned snapshot holds all visible text, so the next asserts check that same
        // capture and print it when they fail.
        String shown = idleUntilShown(detail, "Meet at the gate");
        assertTrue(shown, shown.contains("Raid tonight"));
        assertTrue(shown, shown.contains("Writer"));
        // The immortality banner is waited for separately with laidOutShows, because it is checked
        // once it is laid out rather than merely present in the text snapshot.
        idleUntil(() -> laidOutShows(detail, "/ 达到72小时帖子将永生 /"));
    }

    @Test
    @Config(qualifiers = "w480dp-h800dp")
    public void aPostWithAPictureAndAGameOpensAndShowsBoth() throws Exception {
        int game = backend.addGame(map("name_cn", "Cave Runner"));
        // The body carries two HTML comment markers, and each list added below holds the single
        // entry at index 0.
        Map<String, Object> fields = post("Raid tonight", "<p>Meet at the gate</p><!-- IMG0 --><!-- GAME0 -->");
        fields.put("images", Arrays.asList(map("url", "http://127.0.0.1:1/gate.png", "width", 300, "height", 200)));
        fields.put("at_games", Arrays.asList(map("id", game)));
        // This opens by the "id" extra directly, skipping the router used in the first test.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ThreadDetailActivity.class)
                .putExtra("id", backend.addThread(author, 0, fields));
        Activity detail = Robolectric.buildActivity(ThreadDetailActivity.class, open).setup().get();
        // The game name is the text waited for, and the asserts after it need the game card and
        // the image to be on screen as well.
        String shown = idleUntilShown(detail, "Cave Runner");
        assertTrue(shown, shown.contains("Cave Runner"));
        // The @Config qualifiers fix a 480x800 dp screen, so onScreen has a set viewport to
        // measure against.
        assertTrue(onScreen(TeamTest.find(detail.getWindow().getDecorView(), "Cave Runner")));
        assertTrue(onScreen(detail.findViewById(R.id.image)));
    }

    @Test
    @Config(qualifiers = "w480dp-h800dp")
    public void aPostWrittenInThreadEditActivityIsCreatedInItsGroupAndOpened() throws Exception {
        Map<String, Object> fields = new HashMap<>();
        fields.put("name", "Explorers");
        int group = backend.addThreadGroup(fields);
        // The group id is passed as extra "g", so publishing posts straight into it. The
        // group-stage test leaves "g" out and gets the picker instead.
        ThreadEditActivity edit = write(new Intent(RuntimeEnvironment.getApplication(), ThreadEditActivity.class)
                .putExtra("mode", 1).putExtra("g", group).putExtra("type", 2));

        // nextStarted polls for up to 5 s, so a null here means the second publish tap never
        // opened anything.
        Intent opened = nextStarted(edit);
        assertNotNull("publishing opens the post", opened);
        assertEquals(ThreadDetailActivity.class.getName(), opened.getComponent().getClassName());
        // The post is read back through ApiService, so the asserts check what the backend stored,
        // not what the screen shows.
        ThreadInfo created = ApiService.getInstance().threadSource.getThread(opened.getIntExtra("id", 0), null)
                .toBlocking().first();
        assertEquals("Cave guide", created.title);
        assertTrue(created.getContent(), created.getContent().contains("Map of the north cave"));
        assertEquals(group, created.group.id);
        // it is listed in 我的发表's posts
        Activity mine = ProfileScreensTest.deliveries(1);
        assertTrue(idleUntilShown(mine, "Cave guide").contains("Cave guide"));
    }

    /**
     * Opens the editor, where the user types the body (the editor page reports it) and the title, then taps publish
     * twice: the first tap settles leaving the draft, the second goes on. On the way, the title, the toolbar's
     * picture button (which opens the picker, backed out of) and publish show.
     */
    private static ThreadEditActivity write(Intent intent) throws Exception {
        // setup() runs create, start and resume. The 300 ms idle then lets the editor page
        // fragment attach, so getFragments().get(0) finds it.
        ThreadEditActivity edit = Robolectric.buildActivity(ThreadEditActivity.class, intent).setup().get();
        idle(300);
        View page = edit.getSupportFragmentManager().getFragments().get(0).getView();
        RichEditor body = (RichEditor) page.findViewById(R.id.html);
        // (the body is a WebView, which measures 0 px under Robolectric: only the title can be checked)
        assertTrue(onScreen(page.findViewById(R.id.title)));
        // the body taking focus brings up the toolbar, whose picture button opens the picker
        body.getOnFocusChangeListener().onFocusChange(body, true);
        // Gives the focus change time to show the toolbar before the picture button is measured.
        idle(300);
        View picture = page.findViewById(R.id.picture);
        assertTrue(onScreen(picture));
        picture.performClick();
        // The picker intent must be taken out of the shadow here. If it stayed, the later
        // nextStarted call in the tests would return it instead of the detail screen.
        Intent picker = nextStarted(edit);
        assertEquals(ImageSelectActivity.class.getName(), picker.getComponent().getClassName());
        // the user backs out of it
        Robolectric.buildActivity(ImageSelectActivity.class, picker).setup().get().onBackPressed();
        // Calls the page's JavaScript bridge callback directly, so the body HTML reaches the
        // editor just as the WebView would report it.
        body.new Bridge().onTextChange("<p>Map of the north cave</p>");
        ((EditText) page.findViewById(R.id.title)).setText("Cave guide");
        idle(100);
        View publish = edit.findViewById(R.id.secondary_activity_appbar_textbtn);
        assertTrue(onScreen(publish));
        publish.performClick();
        // The 600 ms between the taps lets the first tap's result appear before the second tap.
        idle(600);
        publish.performClick();
        // Returns right after the second tap without waiting. Callers poll for whatever that tap
        // starts.
        return edit;
    }

    @Test
    @Config(qualifiers = "w480dp-h800dp")
    public void aNewPostWithoutAGroupGoesOnToTheGroupStageWhichRecommendsTheOfficialGroupsAndPostsInThePickedOne() throws Exception {
        // Only this team is flagged official, and the group stage must recommend it while leaving
        // "Side room" out.
        int hall = backend.addTeam(author, map("name", "Official hall", "official", true));
        backend.addTeam(author, map("name", "Side room"));
        ThreadEditActivity edit = write(new Intent(RuntimeEnvironment.getApplication(), ThreadEditActivity.class)
                .putExtra("mode", 1).putExtra("type", 2));
        // The group list exists only after write's publish taps move on to the group stage, so
        // both the view and the entry are polled for.
        idleUntil(() -> edit.findViewById(R.id.grouplist) != null && find(edit.findViewById(R.id.grouplist), "Official hall") != null);
        assertTrue(onScreen(find(edit.findViewById(R.id.grouplist), "Official hall")));
        assertNotNull(find(edit.findViewById(R.id.grouplist), "推荐小组"));
        assertNull(find(edit.findViewById(R.id.grouplist), "Side room"));

        // picked and published, the post is in that group and its feed lists it
        TeamTest.item(edit.findViewById(R.id.grouplist), "Official hall").performClick();
        idle(600);
        edit.findViewById(R.id.secondary_activity_appbar_textbtn).performClick();
        Intent opened = nextStarted(edit);
        assertNotNull("publishing opens the post", opened);
        ThreadInfo created = ApiService.getInstance().threadSource.getThread(opened.getIntExtra("id", 0), null)
                .toBlocking().first();
        // The team id returned by addTeam is the id the created post's group carries.
        assertEquals(hall, created.group.id);
        // The hall was created in this test and holds only this post, so its feed's first entry is
        // the one just published.
        ThreadItem listed = (ThreadItem) ApiService.getInstance().api.getTeamFeeds(hall, 10, 0).toBlocking().first().data.get(0).data;
        assertEquals("Cave guide", listed.title);
    }

    @Test
    @Config(qualifiers = "w480dp-h800dp")
    public void thePostsGiversRowOpensTheLifeBoardThatListsThem() throws Exception {
        int id = backend.addThread(author, 0, post("Raid tonight", "<p>Meet at the gate</p>"));
        // Signs in as a second account by email. switchAccount makes the following addLife count
        // under that user, whose email the life board must later list.
        TokenResponse login = ApiService.getInstance().api.login(
                LoginRequest.create("giver@example.com", "urs-token", User.LOGIN_TYPE_EMAIL)).toBlocking().first();
        AccountManager.switchAccount(login.user, login.token);
        // A single addLife must bring the post's total to twice LIFE_PER_ADD.
        assertEquals(2 * BackendStub.LIFE_PER_ADD,
                ApiService.getInstance().threadSource.addLife(id).toBlocking().first().totalLife);

        Intent open = new Intent(RuntimeEnvironment.getApplication(), ThreadDetailActivity.class).putExtra("id", id);
        Activity detail = Robolectric.buildActivity(ThreadDetailActivity.class, open).setup().get();
        // This label is waited for as the sign that the life section has loaded before the givers
        // row is looked up.
        idleUntilShown(detail, "我来续命");
        View givers = detail.findViewById(R.id.chunk_topk);
        assertTrue(onScreen(givers));
        givers.performClick();
        // The board's intent is read from the detail activity's own shadow, because the row click
        // starts it from that activity.
        Intent intent = shadowOf(detail).getNextStartedActivity();
        assertEquals(ThreadLifeBoardActivity.class.getName(), intent.getComponent().getClassName());
        Activity board = Robolectric.buildActivity(ThreadLifeBoardActivity.class, intent).setup().get();
        String shown = idleUntilShown(board, "giver@example.com");
        assertTrue(shown, onScreen(TeamTest.find(board.getWindow().getDecorView(), "giver@example.com")));
    }

    /** The next screen the activity starts, waited for (at most 5 s) while background work completes. */
    static Intent nextStarted(Activity activity) throws InterruptedException {
        // Polls at most 100 times with 50 ms idles, about 5 s. It returns null on timeout and
        // leaves the assert to the caller. Each getNextStartedActivity call also removes the
        // intent it returns.
        Intent started = null;
        for (int i = 0; i < 100 && started == null; i++) {
            idle(50);
            started = shadowOf(activity).getNextStartedActivity();
        }
        return started;
    }

    /**
     * The do-while runs the looper at least once, even for 0 ms. The 20 ms sleeps run on the wall
     * clock, so rx work on other threads can finish and post back to the main looper.
     */
    public static void idle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    /** Runs the main looper (rx io work finishing meanwhile) until the screen shows the text, at most 5 s. */
    public static String idleUntilShown(Activity activity, String text) throws InterruptedException {
        // Starts empty and re-reads the whole window after each idle, up to 100 × 50 ms. On
        // timeout it returns the last snapshot instead of throwing, so callers' contains asserts
        // print what was actually shown.
        String shown = "";
        for (int i = 0; i < 100 && !shown.contains(text); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            shown = texts(activity.getWindow().getDecorView(), new StringBuilder()).toString();
        }
        return shown;
    }

    /**
     * Walks the tree depth first, adding one line per TextView that isShown, which also needs
     * every ancestor visible. EditText and Button are TextView subclasses, so their text is
     * included too.
     */
    public static StringBuilder texts(View view, StringBuilder out) {
        if (view instanceof TextView && view.isShown()) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }
}
