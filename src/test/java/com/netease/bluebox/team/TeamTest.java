/*
 * Runs Robolectric UI tests of the team screens against one BackendStub that is started once for
 * the whole class. Each test creates its accounts, teams, members and threads directly in the
 * stub. It then logs in through the app's own API so the saved token header acts as that user.
 * Finally it drives activities, fragments and views, and checks both the screen and what the stub
 * or the API reports afterwards. The static helpers lay views out at fixed sizes, search view
 * trees for visible text, and run the main looper alongside real time so network replies, toasts
 * and delayed posts arrive before the asserts.
 */
package com.netease.bluebox.team;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.netease.bluebox.R;
import com.netease.bluebox.activity.TopActivity;
import com.netease.bluebox.api.ApiService;
import com.netease.bluebox.api.ListResponse;
import com.netease.bluebox.api.RequestHeaderToken;
import com.netease.bluebox.backend.BackendStub;
import com.netease.bluebox.data.User;
import com.netease.bluebox.team.TeamIndex.TeamIndexActivity;
import com.netease.bluebox.view.LoadingView;
import com.netease.bluebox.view.XSwipeRefreshLayout;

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
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import unnamed.AccountManager;
import unnamed.AccountLoginManager;
import unnamed.DeepLinkHandler;
import unnamed.EmptyViewHolder;
import unnamed.ForumInfo;
import unnamed.FpTokenLoader;
import unnamed.LoginRequest;
import unnamed.TokenResponse;

/** The team tab (TopActivity's tab 3) and the team screens, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h1200dp")
public class TeamTest {
    /**
     * Static, so every test shares one backend and its data piles up across tests; only the run
     * suffix keeps one test's names from matching another's.
     */
    private static BackendStub backend;
    // short: the member list cuts nicknames over 10 letters, a team name takes 7
    private final String run = Long.toString(System.nanoTime() % 2000000000L, 36);

    @BeforeClass
    public static void startBackend() throws Exception {
        // Started before any test runs; later code reads its port and may shut it down and restart
        // it.
        backend = BackendStub.start();
    }

    /** A new formal account with these credits, logged in. */
    private int login(String name, int credits) {
        // The device is registered only while AccountManager holds no token; later logins in the
        // same process reuse that registration.
        if (!AccountManager.hasToken()) {
            AccountLoginManager.getInstance().registerDevice().toBlocking().first();
        }
        Map<String, Object> account = new HashMap<>();
        // The nickname and bind username are the same string, so loginAs(name) later finds this
        // account by the same name plus suffix.
        account.put("nickname", name + run);
        account.put("bind_username", name + run);
        account.put("login_type", User.LOGIN_TYPE_EMAIL);
        account.put("credits", credits);
        // The stub's id for the user, which callers pass to team and membership calls.
        int uid = backend.addUser(account);
        loginAs(name);
        return uid;
    }

    /**
     * Switches the app to an account that login already made, by logging in through the real API.
     * Tests call it directly to change the current user partway through.
     */
    private void loginAs(String name) {
        TokenResponse login = ApiService.getInstance().api.login(
                LoginRequest.create(name + run, "urs", User.LOGIN_TYPE_EMAIL)).toBlocking().first();
        AccountManager.setCurrentUser(login.user);
        // saved, as AccountManager.switchAccount does: AppContext's start reads it back
        RequestHeaderToken token = AccountManager.getTokenHeader();
        token.strToken = login.token;
        AccountManager.setToken(token);
    }

    /**
     * The intro carries no suffix, which is why tests compare the description with "about " plus
     * the bare name. Tests pass permit 2 for an ordinary team and 0 for the team whose feed an
     * outsider must not see.
     */
    private int team(int owner, String name, boolean verify, int permit) {
        Map<String, Object> fields = new HashMap<>();
        fields.put("name", name + run);
        fields.put("intro", "about " + name);
        fields.put("verify", verify);
        fields.put("permit", permit);
        return backend.addTeam(owner, fields);
    }

    /**
     * Each round runs the main looper 20 ms ahead and then sleeps 20 ms of real time, so replies
     * from other threads have time to arrive and their posted callbacks then run. idle(500) takes
     * about 25 rounds. If the sleeps overrun, the looper clock falls behind the wall clock. The
     * do-while always runs at least one round, even for 0.
     */
    static void idle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            // the looper's clock goes with the time waited (toasts, delayed posts)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    /**
     * The exact 480 x 4000 px size is far taller than a screen, so a RecyclerView binds many rows
     * at once and find can see rows that would otherwise be off screen. It returns the same view
     * so calls can be chained.
     */
    public static View laidOut(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 480, 4000);
        return v;
    }

    /**
     * Lays the view's window out on a 480x800 screen and brings the view into sight as a scrolling parent would:
     * whether it then shows there with a size (not hidden, not 0 px, not pushed off the screen). The test's screen
     * must be that size too: {@code @Config(qualifiers = "w480dp-h800dp")}.
     */
    public static boolean onScreen(View v) {
        // The whole window is laid out from its root, because a view's position and clipping
        // depend on every ancestor.
        View root = v.getRootView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        // Passing true asks scrolling ancestors to move at once rather than animate, so the check
        // below sees the scrolled position.
        v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true);
        Rect shown = new Rect();
        // isShown needs the view and all its ancestors to be VISIBLE. The global rect must also be
        // non-empty, which fails for a 0 px view or one left entirely outside the 800 px window.
        return v.isShown() && v.getGlobalVisibleRect(shown) && shown.width() > 0 && shown.height() > 0;
    }

    /**
     * Depth-first search that returns the first TextView whose whole text equals the given text. A
     * null view, or any view that is INVISIBLE or GONE, ends the search of its whole subtree, so
     * hidden text is never found.
     */
    public static TextView find(View v, String text) {
        if (v == null || v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return (TextView) v;
        }
        // The instanceof check sits in the loop condition, so a plain View simply makes no rounds.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Whether the activity's window, laid out, shows the text. */
    public static boolean laidOutShows(Activity a, String text) {
        // The decor view is laid out at 480 x 4000 first, so text in freshly inflated views has
        // been measured and can be reached.
        return find(laidOut(a.getWindow().getDecorView()), text) != null;
    }

    /**
     * Returns the direct child of the list (the row itself) whose subtree shows the text, so a
     * click hits the row and not the inner label. Only attached children are searched, so rows not
     * yet laid out are not seen.
     */
    public static View item(View list, String text) {
        for (int i = 0; i < ((ViewGroup) list).getChildCount(); i++) {
            if (find(((ViewGroup) list).getChildAt(i), text) != null) {
                return ((ViewGroup) list).getChildAt(i);
            }
        }
        return null;
    }

    private static String text(Activity a, int id) {
        // Assumes the id is present and is a TextView; otherwise the test fails with an exception
        // here.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Only the child fragments of a TeamTabFragment are searched, because the team pages live in
     * that tab's own fragment manager. The first page of the wanted type is laid out before it is
     * returned.
     */
    private static View page(Activity top, Class<?> type) throws Exception {
        for (Fragment tab : ((FragmentActivity) top).getSupportFragmentManager().getFragments()) {
            for (Fragment f : tab instanceof TeamTabFragment ? tab.getChildFragmentManager().getFragments() : new java.util.ArrayList<Fragment>()) {
                if (type.isInstance(f)) {
                    return laidOut(f.getView());
                }
            }
        }
        // A missing page fails with the type's name rather than with a null pointer later on.
        throw new AssertionError("no page " + type.getSimpleName());
    }

    private static Activity teamTab() throws Exception {
        // setup takes the activity through create, start, resume and visible before the bottom-bar
        // tap switches to the team tab.
        Activity top = Robolectric.buildActivity(TopActivity.class).setup().get();
        top.findViewById(R.id.bottom_bar_category_clicklayout).performClick();
        // 1.5 s for the tab's pages to load their lists from the backend.
        idle(1500);
        return top;
    }

    private static <A extends Activity> A open(Class<A> type, Intent intent) throws Exception {
        // Waits 600 ms after setup so the screen's first requests have answered.
        A a = Robolectric.buildActivity(type, intent).setup().get();
        idle(600);
        return a;
    }

    private static TeamIndexActivity openTeam(int id) throws Exception {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        // The team page is opened through the deep link, so the test uses the intent that
        // DeepLinkHandler builds and also checks that the link is handled.
        assertTrue(DeepLinkHandler.open(from, "ypw://event_group/" + id));
        return open(TeamIndexActivity.class, shadowOf(from).getNextStartedActivity());
    }

    private static void click(Activity a, int id) throws Exception {
        a.findViewById(id).performClick();
        // A fixed 500 ms after the tap, for any request it starts.
        idle(500);
    }

    /**
     * The top of the view in window coordinates; tests compare two rows' values to check their
     * order, with the smaller value higher up.
     */
    private static int y(View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        return at[1];
    }

    @Test
    public void theTeamTabListsMyTeamsTheHotAndTheLatestOnesAndATapOpensTheTeam() throws Exception {
        // The current user owns Mine and joins Big; Small belongs only to the other user. So My
        // Teams must list the first two and not Small.
        int me = login("me", 0);
        int other = backend.addUser(new HashMap<String, Object>());
        team(me, "Mine", false, 2);
        int big = team(other, "Big", false, 2);
        team(other, "Small", false, 2);
        backend.addTeamMember(big, me, 0);
        // Big ends with three members (its owner, me and one more), while Small has only its
        // owner, so the hot list puts Big first.
        backend.addTeamMember(big, backend.addUser(new HashMap<String, Object>()), 0);

        Activity top = teamTab();
        View mine = page(top, MyTeamFragment.class);
        assertNotNull(find(mine, "Mine" + run));
        assertNotNull(find(mine, "Big" + run));
        assertEquals(null, find(mine, "Small" + run));

        ((ViewPager) top.findViewById(R.id.viewpager)).setCurrentItem(1);
        idle(1000);
        View hot = page(top, HotTeamFragment.class);
        assertTrue("most members first", y(find(hot, "Big" + run)) < y(find(hot, "Small" + run)));
        ((ViewPager) top.findViewById(R.id.viewpager)).setCurrentItem(2);
        idle(1000);
        View latest = page(top, LatestTeamFragment.class);
        // Small was added after Big, so it is newer and must sit above it.
        assertTrue("latest first", y(find(latest, "Small" + run)) < y(find(latest, "Big" + run)));
        item(((XSwipeRefreshLayout) latest.findViewById(R.id.swipe)).getRecyclerView(), "Big" + run).performClick();
        Intent opened = shadowOf(top).getNextStartedActivity();
        assertEquals(TeamIndexActivity.class.getName(), opened.getComponent().getClassName());
        // The tapped row opens the team page with the team's id in the "id" extra.
        assertEquals(big, opened.getIntExtra("id", -1));
    }

    /**
     * Uses an 800 px tall screen because onScreen measures at 480 x 800.
     */
    @Test
    @Config(qualifiers = "w480dp-h800dp")
    public void aTeamCreatedAfterItsNameIsCheckedIsListedInMyTeams() throws Exception {
        login("owner", 100);
        team(backend.addUser(new HashMap<String, Object>()), "Taken", false, 2);
        Activity top = teamTab();
        RecyclerView grid = ((XSwipeRefreshLayout) page(top, MyTeamFragment.class).findViewById(R.id.swipe)).getRecyclerView();
        // Clicks every row whose holder is an EmptyViewHolder; in the grid that is the create
        // tile.
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (grid.getChildViewHolder(grid.getChildAt(i)) instanceof EmptyViewHolder) {
                grid.getChildAt(i).performClick(); // the "create" tile
            }
        }
        Intent create = shadowOf(top).getNextStartedActivity();
        CreateTeamActivity c = open(CreateTeamActivity.class, create);
        EditText name = (EditText) c.findViewById(R.id.title);
        // Submitting with no name must leave the screen in place and show the required-name hint
        // in the field.
        c.findViewById(R.id.header_layout_complete_btn).performClick();
        assertEquals("小组名称为必填项", name.getHint().toString());
        ((EditText) c.findViewById(R.id.content)).setText("we like cats");
        // The name is already taken by another user's team, so a toast refuses it and the step
        // does not advance.
        name.setText("Taken" + run);
        click(c, R.id.header_layout_complete_btn);
        assertEquals("该小组名已被占用，请重新输入", ShadowToast.getTextOfLatestToast());
        name.setText("Cats" + run);
        click(c, R.id.header_layout_complete_btn);
        Fragment step2 = c.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // A free name moves the form to the second step in the same container.
        assertTrue(step2 instanceof CreateTeamFragment2);
        View verify = c.findViewById(R.id.switch_btn);
        assertTrue(onScreen(verify) && onScreen(c.findViewById(R.id.textView2)));
        verify.performClick();
        // no avatar yet: the hint says so
        click(c, R.id.header_layout_complete_btn);
        assertEquals("请上传头像来完成创建", text(c, R.id.textView1));
        assertTrue(onScreen(c.findViewById(R.id.textView1)));

        // the avatar's upload (an outside file service) hands its key to the step's listener
        FpTokenLoader.Listener uploaded = ReflectionHelpers.getField(step2, "uploadListener");
        uploaded.onSuccess(102, "http://img.example/cats.jpg");
        // 2.6 s for the create request, its toast and the activity finishing.
        idle(2600);
        assertEquals("创建小组成功", ShadowToast.getTextOfLatestToast());
        assertTrue(c.isFinishing());
        // Hands the creator's result back to the team tab, as the system would on return, so that
        // My Teams reloads.
        shadowOf(top).receiveResult(create, Activity.RESULT_OK, shadowOf(c).getResultIntent());
        idle(300);
        assertNotNull(find(page(top, MyTeamFragment.class), "Cats" + run));
        ListResponse<ForumInfo> mine = ApiService.getInstance().api.getMyTeamList(0, 20).toBlocking().first();
        assertEquals("Cats" + run, mine.data.get(0).name);
        assertEquals(2, mine.data.get(0).memberType);
        // The switch tapped earlier made the team need verification.
        assertTrue(mine.data.get(0).verified);
    }

    @Test
    public void afterARotationTheFirstCreationStepIsShownOnce() throws Exception {
        login("rotator", 100);
        // recreate destroys and rebuilds the activity; the fragment manager restores its
        // fragments, so a count of 1 shows the first step was not added a second time.
        CreateTeamActivity c = Robolectric.buildActivity(CreateTeamActivity.class).setup().recreate().get();
        assertEquals(1, c.getSupportFragmentManager().getFragments().size());
    }

    /** Whether the view's tree shows a loading view. */
    private static boolean loading(View v) {
        // Returns true as soon as any LoadingView in the tree is showing; a LoadingView's own
        // children are not searched.
        if (v instanceof LoadingView) {
            return ((LoadingView) v).isShowing();
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (loading(((ViewGroup) v).getChildAt(i))) {
                return true;
            }
        }
        return false;
    }

    /** Taps the view that picks a picture; the gallery hands one back and the cropper writes it where it is asked. */
    private static File pickAndCrop(Activity a, int id) throws Exception {
        // The first tap starts the picker, which is answered with a content uri.
        a.findViewById(id).performClick();
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        // The next started activity is the cropper, and its EXTRA_OUTPUT uri names the file the
        // screen expects to read.
        Intent crop = shadowOf(a).getNextStartedActivity();
        File photo = new File(((Uri) crop.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT)).getPath());
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // No cropper runs, so an 8 x 8 JPEG is written to that path before success is
            // reported.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result carries no data, so the screen must read the file from the path it chose; the
        // file is returned so a test can delete it.
        shadowOf(a).receiveResult(crop, Activity.RESULT_OK, null);
        return photo;
    }

    @Test
    public void anAvatarWhoseFileIsGoneAtSubmitIsAskedForAgainAndThePageIsNotLeftLoading() throws Exception {
        login("maker", 100);
        CreateTeamActivity c = open(CreateTeamActivity.class, new Intent(RuntimeEnvironment.getApplication(), CreateTeamActivity.class));
        ((EditText) c.findViewById(R.id.content)).setText("we like dogs");
        ((EditText) c.findViewById(R.id.title)).setText("Dogs" + run);
        // Title and intro are filled first, so this submit moves on to the avatar step.
        click(c, R.id.header_layout_complete_btn);
        File photo = pickAndCrop(c, R.id.imageLayout);
        assertTrue(photo.delete()); // the cache is cleared before the user submits
        click(c, R.id.header_layout_complete_btn);
        assertEquals("图片文件不存在，请重新选择", ShadowToast.getTextOfLatestToast());
        // After the missing-file toast, no loading view may still be showing.
        assertFalse(loading(c.getWindow().getDecorView()));
    }

    @Test
    public void anAvatarWhoseUploadFailsLeavesTheTeamsEditorUsable() throws Exception {
        int id = team(login("painter", 0), "Paint", false, 2);
        EditTeamNameAvatarActivity editor = open(EditTeamNameAvatarActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                EditTeamNameAvatarActivity.class).putExtra("id", id).putExtra("name", "Paint" + run).putExtra("avatar", ""));
        pickAndCrop(editor, R.id.layout1); // the file host is out of reach: the upload fails
        // Polls up to 100 times at 50 ms each (about 5 s of real time) for the failure toast. The
        // assert after the loop then fails with the last toast seen.
        for (int i = 0; i < 100 && !"上传图片失败".equals(ShadowToast.getTextOfLatestToast()); i++) {
            idle(50);
        }
        assertEquals("上传图片失败", ShadowToast.getTextOfLatestToast());
        assertFalse(loading(editor.getWindow().getDecorView()));
    }

    @Test
    public void aRefreshOfMyTeamsWithoutAConnectionStopsSpinning() throws Exception {
        login("offline", 0);
        XSwipeRefreshLayout swipe = (XSwipeRefreshLayout) page(teamTab(), MyTeamFragment.class).findViewById(R.id.swipe);
        int port = backend.getPort();
        // The backend is stopped for the whole class, so the refresh below cannot reach it.
        BackendStub.shutdown();
        try {
            swipe.startRefresh();
            idle(1500);
            assertFalse(swipe.isRefreshing());
        } finally {
            // Listens again on the same port even if the assert fails, so later tests and the
            // app's stored address still work.
            backend.listen(port);
        }
    }

    /**
     * The least a team thread needs here: a title and a writer with a nickname. Callers add any
     * further fields to the map.
     */
    private static Map<String, Object> thread(String title) {
        Map<String, Object> thread = new HashMap<>();
        thread.put("title", title);
        Map<String, Object> user = new HashMap<>();
        user.put("nickname", "writer");
        thread.put("user", user);
        return thread;
    }

    @Test
    public void aTeamsPageShowsItsInfoMembersAndFeedAndPagesAtTheBottom() throws Exception {
        int me = login("member", 0);
        int id = team(backend.addUser(new HashMap<String, Object>()), "Home", false, 2);
        backend.addTeamMember(id, me, 0);
        for (int i = 1; i <= 11; i++) {
            // Eleven type-1 posts, so the feed holds more than one page.
            backend.addTeamThread(id, 1, thread("post " + i));
        }
        // A type-2 thread, which the first load must show.
        backend.addTeamThread(id, 2, thread("rules"));

        TeamIndexActivity page = openTeam(id);
        assertEquals("Home" + run, text(page, R.id.name));
        assertEquals("about Home", text(page, R.id.desc));
        assertEquals("2成员", text(page, R.id.member_text));
        assertEquals("发表帖子", text(page, R.id.btn_apply));
        RecyclerView feed = ((XSwipeRefreshLayout) page.findViewById(R.id.refresh_layout)).getRecyclerView();
        assertNotNull(find(feed, "rules"));
        // The first load brings one page of ten rows plus the footer row.
        assertEquals(10 + 1, feed.getAdapter().getItemCount()); // a page and the footer
        // Scrolls by 3000 px at a time until the next page arrives, for at most 20 rounds.
        for (int i = 0; i < 20 && feed.getAdapter().getItemCount() < 12; i++) {
            feed.scrollBy(0, 3000);
            idle(300);
        }
        assertEquals(12, feed.getAdapter().getItemCount());
        // One more scroll so the oldest post's row is attached and find can reach it.
        feed.scrollBy(0, 3000);
        idle(100);
        assertNotNull(find(feed, "post 1"));
    }

    @Test
    public void aPostWrittenFromATeamsPageIsListedWithTheOthersOnReturn() throws Exception {
        int me = login("poster", 0);
        int id = team(backend.addUser(new HashMap<String, Object>()), "Blog", false, 2);
        backend.addTeamMember(id, me, 0);
        backend.addTeamThread(id, 1, thread("older post"));
        backend.addTeamThread(id, 1, thread("first post"));
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(DeepLinkHandler.open(from, "ypw://event_group/" + id));
        ActivityController<TeamIndexActivity> c = Robolectric.buildActivity(TeamIndexActivity.class, shadowOf(from).getNextStartedActivity()).setup();
        idle(600);
        click(c.get(), R.id.btn_apply);
        // Added while the team page is in the background, standing for the post written in the
        // editor the button opened.
        backend.addTeamThread(id, 1, thread("second post")); // written in the editor it opened
        // The lifecycle of leaving for the editor and coming back, which must reload the feed.
        c.pause().stop().restart().start().resume();
        idle(600);
        View feed = laidOut(((XSwipeRefreshLayout) c.get().findViewById(R.id.refresh_layout)).getRecyclerView());
        assertNotNull(find(feed, "first post"));
        // The newer post sits above the older one.
        assertTrue(y(find(feed, "second post")) < y(find(feed, "first post")));
    }

    @Test
    public void aPostWhoseLifeRunsOutIsRedrawnInItsRowAndNoRowIsDoubledOrLost() throws Exception {
        int me = login("reader", 0);
        int id = team(backend.addUser(new HashMap<String, Object>()), "Life", false, 2);
        backend.addTeamMember(id, me, 0);
        backend.addTeamThread(id, 1, thread("steady"));
        Map<String, Object> dying = thread("dying");
        Map<String, Object> post = new HashMap<>();
        post.put("life", 1);
        // The thread links to a post made with life 1, and carries a 5 s count in its seconds
        // field.
        dying.put("id", backend.addThread(me, 0, post));
        dying.put("type", 1);
        dying.put("seconds", 5);
        backend.addTeamThread(id, 1, dying);
        // Added last, so the feed order is fresh, dying, steady from top to bottom.
        backend.addTeamThread(id, 1, thread("fresh"));

        TeamIndexActivity page = openTeam(id);
        RecyclerView feed = ((XSwipeRefreshLayout) page.findViewById(R.id.refresh_layout)).getRecyclerView();
        assertNotNull(find(laidOut(feed), "steady"));
        // the countdown's tick comes every 10 s; at 0 the post's life is asked for again and comes back run out
        idle(11500);
        laidOut(feed);
        // Exactly three rows in the same order: the expired post is redrawn in its own row, with
        // no row doubled or dropped.
        assertEquals(3, feed.getChildCount());
        assertNotNull(find(feed.getChildAt(0), "fresh"));
        assertNotNull(find(feed.getChildAt(1), "dying"));
        assertNotNull(find(feed.getChildAt(2), "steady"));
    }

    @Test
    public void aMembersFirstPostInAnEmptyTeamShowsWhenTheyComeBack() throws Exception {
        int me = login("poster", 0);
        int id = team(backend.addUser(new HashMap<String, Object>()), "Empty", false, 2);
        backend.addTeamMember(id, me, 0);
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(DeepLinkHandler.open(from, "ypw://event_group/" + id));
        ActivityController<TeamIndexActivity> team = Robolectric.buildActivity(TeamIndexActivity.class,
                shadowOf(from).getNextStartedActivity()).setup();
        idle(600);
        TeamIndexActivity page = team.get();
        // With no posts, the feed is invisible and not merely empty.
        assertEquals(View.INVISIBLE, page.findViewById(R.id.refresh_layout).getVisibility());
        // 发表帖子 opens the post editor; the post is made there, and back on the team page the feed is refreshed
        page.findViewById(R.id.btn_apply).performClick();
        backend.addTeamThread(id, 1, thread("my first"));
        // Pausing and resuming the page is the return from the editor.
        team.pause().resume();
        idle(600);
        View list = page.findViewById(R.id.refresh_layout);
        // The first post makes the feed visible again.
        assertEquals(View.VISIBLE, list.getVisibility());
        assertNotNull(find(laidOut(((XSwipeRefreshLayout) list).getRecyclerView()), "my first"));
    }

    @Test
    public void anOpenTeamIsJoinedAtOnceAVerifiedOneTakesAnApplicationItsOwnerApproves() throws Exception {
        int owner = login("boss", 0);
        int open = team(owner, "Open", false, 2);
        int closed = team(owner, "Closed", true, 2);
        int me = login("joiner", 0);
        TeamIndexActivity page = openTeam(open);
        // A team without verification offers a direct join, and one tap makes the user a member of
        // type 0.
        assertEquals("加入小组", text(page, R.id.btn_apply));
        click(page, R.id.btn_apply);
        assertEquals("发表帖子", text(page, R.id.btn_apply));
        assertEquals(0, backend.teamMemberType(open, me));

        page = openTeam(closed);
        page.findViewById(R.id.btn_apply).performClick();
        // A team that needs verification opens a dialog named after the team instead.
        Dialog apply = ShadowDialog.getLatestDialog();
        assertEquals("申请加入“Closed" + run + "”小组", ((TextView) apply.findViewById(R.id.title)).getText().toString());
        apply.findViewById(R.id.dialog_positive_btn).performClick();
        idle(500);
        // After the application is sent, the button shows the pending state.
        assertEquals("审核中", text(page, R.id.btn_apply));

        // the owner's page of the team marks and leads to its applications
        loginAs("boss");
        page = openTeam(closed);
        // The owner's page marks that there are applications; opening management clears the mark.
        assertEquals(View.VISIBLE, page.findViewById(R.id.manager_badge).getVisibility());
        page.findViewById(R.id.btn_manager).performClick();
        assertEquals(View.GONE, page.findViewById(R.id.manager_badge).getVisibility());
        TeamAppliedActivity applied = open(TeamAppliedActivity.class, shadowOf(page).getNextStartedActivity());
        View list = applied.findViewById(R.id.recyclerview);
        assertNotNull(find(list, "我想加入你们小组"));
        // Approving the application turns the row into its approved state and makes the applicant
        // a member.
        find(list, "同意").performClick();
        idle(500);
        assertNotNull(find(list, "已同意"));
        assertEquals(0, backend.teamMemberType(closed, me));
    }

    @Test
    @Config(qualifiers = "w480dp-h800dp")
    public void theIntroAndNameAreEditedFromTheTeamsSettingsATakenNameIsRefused() throws Exception {
        int owner = login("chief", 0);
        int id = team(owner, "Edit", false, 2);
        // A second team named O exists only so the rename below can hit a taken name.
        team(owner, "O", false, 2);
        TeamIndexActivity page = openTeam(id);
        assertTrue(onScreen(page.findViewById(R.id.info_group)));
        page.findViewById(R.id.info_group).performClick();
        TeamInfoActivity info = open(TeamInfoActivity.class, shadowOf(page).getNextStartedActivity());
        assertEquals("Edit" + run, text(info, R.id.name));
        // Each settings row must be visible on the 800 px screen, not hidden, zero-sized or pushed
        // off.
        for (int row : new int[] {R.id.layout1, R.id.layout2, R.id.check_btn, R.id.layout4, R.id.layout5, R.id.layout6, R.id.member_click_panel}) {
            assertTrue(onScreen(info.findViewById(row)));
        }
        info.findViewById(R.id.member_click_panel).performClick();
        assertEquals(TeamMemberActivity.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());
        info.findViewById(R.id.layout2).performClick();
        EditTeamDescActivity desc = open(EditTeamDescActivity.class, shadowOf(info).getNextStartedActivity());
        ((EditText) desc.findViewById(R.id.content)).setText("a new intro");
        click(desc, R.id.secondary_activity_appbar_textbtn);
        // The new intro goes back to the settings screen in the "desc" extra and is saved on the
        // backend.
        assertEquals("a new intro", shadowOf(desc).getResultIntent().getStringExtra("desc"));
        assertEquals("a new intro", ApiService.getInstance().api.getTeamInfo(id).toBlocking().first().intro);

        info.findViewById(R.id.layout1).performClick();
        EditTeamNameAvatarActivity editor = open(EditTeamNameAvatarActivity.class, shadowOf(info).getNextStartedActivity());
        assertTrue(onScreen(editor.findViewById(R.id.layout2)));
        editor.findViewById(R.id.layout2).performClick();
        EditTeamNameActivity name = open(EditTeamNameActivity.class, shadowOf(editor).getNextStartedActivity());
        EditText field = (EditText) name.findViewById(R.id.edit_name);
        field.setText("O" + run);
        click(name, R.id.secondary_activity_appbar_textbtn);
        // A name another team already has is refused with a toast and is not sent back.
        assertEquals("该小组名已被占用", ShadowToast.getTextOfLatestToast());
        field.setText("R" + run);
        click(name, R.id.secondary_activity_appbar_textbtn);
        // A free name goes back in the "name" extra and is saved on the backend.
        assertEquals("R" + run, shadowOf(name).getResultIntent().getStringExtra("name"));
        assertEquals("R" + run, ApiService.getInstance().api.getTeamInfo(id).toBlocking().first().name);
    }

    /**
     * Taps the manage button in the member's row and checks how many actions its dialog lists. It
     * then picks the action by position, passing the position as the id too, with no row view.
     */
    private static void manage(Activity a, String who, int action, int actions) throws Exception {
        find(item(a.findViewById(R.id.recyclerview), who), "管理").performClick();
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_pack_list);
        assertEquals(actions, list.getAdapter().getCount());
        list.performItemClick(null, action, action);
        idle(400);
    }

    @Test
    public void theOwnerPromotesAndRemovesMembersAnAdminMayOnlyRemovePlainOnes() throws Exception {
        int amy = login("amy", 0);
        int bob = login("bob", 0);
        // The owner logs in last, so the owner is the current user when the team is made and the
        // member list opens.
        int id = team(login("head", 0), "Crew", false, 2);
        backend.addTeamMember(id, amy, 0);
        backend.addTeamMember(id, bob, 0);
        Intent intent = new Intent().putExtra("id", id).putExtra("creator_title", "组长").putExtra("admin_title", "管理员");
        TeamMemberActivity a = open(TeamMemberActivity.class, intent);
        // The owner's dialog lists two actions; choosing position 1 makes the member an admin,
        // type 1.
        manage(a, "amy" + run, 1, 2);
        assertEquals(1, backend.teamMemberType(id, amy));
        assertNotNull(find(item(a.findViewById(R.id.recyclerview), "amy" + run), "管理员"));

        loginAs("amy");
        a = open(TeamMemberActivity.class, intent);
        // An admin gets no manage button on the owner's row.
        assertEquals(null, find(item(a.findViewById(R.id.recyclerview), "head" + run), "管理"));
        // An admin's dialog for a plain member lists one action, removal, which sets the member
        // type to -2 and drops the row.
        manage(a, "bob" + run, 0, 1);
        assertEquals(-2, backend.teamMemberType(id, bob));
        assertEquals(null, find(a.findViewById(R.id.recyclerview), "bob" + run));
    }

    @Test
    public void eachMembersLevelBadgeHasItsOwnLevelsColour() throws Exception {
        int id = team(login("lead", 0), "Ranks", false, 2);
        for (String name : new String[] {"lo", "hi"}) {
            Map<String, Object> user = new HashMap<>();
            user.put("nickname", name + run);
            // Levels 5 and 45 must give different badge colours.
            user.put("level", name.equals("lo") ? 5 : 45);
            backend.addTeamMember(id, backend.addUser(user), 0);
        }
        TeamMemberActivity a = open(TeamMemberActivity.class, new Intent().putExtra("id", id));
        View list = a.findViewById(R.id.recyclerview);
        assertEquals(a.getResources().getColor(R.color.ColorLevel0), badge(item(list, "lo" + run)));
        assertEquals(a.getResources().getColor(R.color.ColorLevel4), badge(item(list, "hi" + run)));
    }

    private static int badge(View row) {
        // The badge is the first child of the level container, and its colour is the default
        // colour of its GradientDrawable background.
        View level = ((ViewGroup) row.findViewById(R.id.level)).getChildAt(0);
        return ((GradientDrawable) level.getBackground()).getColor().getDefaultColor();
    }

    @Test
    public void anUnknownTeamShowsNoInfoAndAMembersOnlyTeamShowsItsIntroInsteadOfItsFeed() throws Exception {
        int id = team(login("keeper", 0), "Private", false, 0);
        backend.addTeamThread(id, 1, thread("secret"));
        // No team has id 9999, so the member group stays invisible and the bottom bar is gone.
        TeamIndexActivity page = openTeam(9999);
        assertEquals(View.INVISIBLE, page.findViewById(R.id.member_group).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.bottombar).getVisibility());

        login("outsider", 0);
        page = openTeam(id);
        assertEquals("加入小组", text(page, R.id.btn_apply));
        // Permit 0 hides the feed from an outsider, who still sees the join button and the intro.
        assertEquals(View.GONE, page.findViewById(R.id.feeds_gourp).getVisibility());
        assertEquals("about Private", text(page, R.id.desc));
    }
}
