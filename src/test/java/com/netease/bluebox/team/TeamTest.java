package com.netease.bluebox.team;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.netease.bluebox.R;
import com.netease.bluebox.activity.TopActivity;
import com.netease.bluebox.api.ApiService;
import com.netease.bluebox.api.ListResponse;
import com.netease.bluebox.view.XSwipeRefreshLayout;
import com.netease.bluebox.api.RequestHeaderToken;
import com.netease.bluebox.backend.BackendStub;
import com.netease.bluebox.data.User;
import com.netease.bluebox.team.TeamIndex.TeamIndexActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import unnamed.AccountManager;
import unnamed.AccountManager2;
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
    private static BackendStub backend;
    private final String run = Long.toString(System.nanoTime() % 2000000000L, 36);

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = BackendStub.start();
    }

    /** A formal account with these credits, logged in as AccountManager.switchAccount keeps it. */
    private int login(String name, int credits) throws InterruptedException {
        if (!AccountManager.hasToken()) {
            AccountManager2.getInstance().registerDevice().toBlocking().first();
        }
        Map<String, Object> account = new HashMap<>();
        account.put("nickname", name + run);
        account.put("bind_username", name + run + "@example.com");
        account.put("login_type", User.LOGIN_TYPE_EMAIL);
        account.put("credits", credits);
        int uid = backend.addUser(account);
        loginAs(name);
        return uid;
    }

    private void loginAs(String name) {
        TokenResponse login = ApiService.getInstance().api.login(
                LoginRequest.create(name + run + "@example.com", "urs", User.LOGIN_TYPE_EMAIL)).toBlocking().first();
        AccountManager.setCurrentUser(login.user);
        // kept as AccountManager.switchAccount keeps it (saved: AppContext's start reads it back)
        RequestHeaderToken token = AccountManager.getTokenHeader();
        token.strToken = login.token;
        AccountManager.setToken(token);
    }

    private int team(int owner, String name, boolean verify) {
        Map<String, Object> fields = new HashMap<>();
        fields.put("name", name + run);
        fields.put("intro", "about " + name);
        fields.put("avatar", "http://img.example/" + name);
        fields.put("verify", verify);
        fields.put("permit", 2);
        return backend.addTeam(owner, fields);
    }

    static void idle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            // the looper's clock goes with the time waited (toasts, delayed posts)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    static View laidOut(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 480, 4000);
        return v;
    }

    /** The visible TextView showing this text, or null. */
    static TextView find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return (TextView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The clickable view holding the text (a list row or tile). */
    static View row(TextView text) {
        View v = text;
        while (!v.isClickable()) {
            v = (View) v.getParent();
        }
        return v;
    }

    private static TeamTabFragment teamTab(Activity top) throws Exception {
        top.findViewById(R.id.bottom_bar_category_clicklayout).performClick();
        idle(1500);
        for (Fragment f : ((FragmentActivity) top).getSupportFragmentManager().getFragments()) {
            if (f instanceof TeamTabFragment) {
                return (TeamTabFragment) f;
            }
        }
        throw new AssertionError("no team tab");
    }

    private static View page(TeamTabFragment tab, Class<?> type) {
        for (Fragment f : tab.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f.getView();
            }
        }
        throw new AssertionError("no page " + type.getSimpleName());
    }

    @Test
    public void theTeamTabListsMyTeamsAndTheHotOnesAndATapOpensTheTeam() throws Exception {
        int me = login("me", 0);
        int other = backend.addUser(new HashMap<String, Object>());
        int mine = team(me, "Mine", false);
        int small = team(other, "Small", false);
        int big = team(other, "Big", false);
        backend.addTeamMember(big, me, 0);
        backend.addTeamMember(big, backend.addUser(new HashMap<String, Object>()), 0);

        Activity top = Robolectric.buildActivity(TopActivity.class).setup().get();
        TeamTabFragment tab = teamTab(top);
        ViewPager pager = (ViewPager) tab.getView().findViewById(R.id.viewpager);
        assertEquals(0, pager.getCurrentItem());
        View page = laidOut(page(tab, MyTeamFragment.class));
        assertNotNull(find(page, "Mine" + run));
        assertNotNull(find(page, "Big" + run));
        assertEquals(null, find(page, "Small" + run));

        pager.setCurrentItem(1);
        idle(1000);
        page = laidOut(page(tab, HotTeamFragment.class));
        TextView bigRow = find(page, "Big" + run);
        TextView smallRow = find(page, "Small" + run);
        int[] a = new int[2];
        int[] b = new int[2];
        bigRow.getLocationInWindow(a);
        smallRow.getLocationInWindow(b);
        assertTrue("most members first", a[1] < b[1]);

        row(bigRow).performClick();
        Intent opened = shadowOf(top).getNextStartedActivity();
        assertEquals(TeamIndexActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(big, opened.getIntExtra("id", -1));
        assertFalse(mine == big);
    }

    /** The my-teams grid's "create" tile. */
    private static View addTile(View page) {
        RecyclerView list = ((XSwipeRefreshLayout) page.findViewById(R.id.swipe)).getRecyclerView();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildViewHolder(list.getChildAt(i)) instanceof EmptyViewHolder) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no create tile");
    }

    @Test
    public void aTeamCreatedAfterItsNameIsCheckedIsListedInMyTeams() throws Exception {
        login("owner", 100);
        team(backend.addUser(new HashMap<String, Object>()), "Taken", false);
        Activity top = Robolectric.buildActivity(TopActivity.class).setup().get();
        TeamTabFragment tab = teamTab(top);
        addTile(laidOut(page(tab, MyTeamFragment.class))).performClick();
        Intent create = shadowOf(top).getNextStartedActivity();
        CreateTeamActivity c = Robolectric.buildActivity(CreateTeamActivity.class, create).setup().get();

        EditText name = (EditText) c.findViewById(R.id.title);
        ((EditText) c.findViewById(R.id.content)).setText("we like cats");
        name.setText("Taken" + run);
        c.findViewById(R.id.header_layout_complete_btn).performClick();
        idle(600);
        assertEquals("该小组名已被占用，请重新输入", ShadowToast.getTextOfLatestToast());
        name.setText("  Cats" + run + " ");
        c.findViewById(R.id.header_layout_complete_btn).performClick();
        idle(600);
        Fragment step2 = c.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(step2 instanceof CreateTeamFragment2);

        // the avatar's upload (an outside file service) hands its key to the step's listener
        FpTokenLoader.Listener uploaded = ReflectionHelpers.getField(step2, "uploadListener");
        uploaded.onSuccess(102, "http://img.example/cats.jpg");
        idle(2600);
        assertEquals("创建小组成功", ShadowToast.getTextOfLatestToast());
        assertTrue(c.isFinishing());
        Intent result = shadowOf(c).getResultIntent();
        int id = result.getIntExtra("id", 0);
        assertEquals(2, backend.teamMemberType(id, AccountManager.getCurrentUserId()));

        shadowOf(top).receiveResult(create, Activity.RESULT_OK, result);
        idle(300);
        assertNotNull(find(laidOut(page(tab, MyTeamFragment.class)), "  Cats" + run + " "));
        ListResponse<ForumInfo> mine = ApiService.getInstance().api.getMyTeamList(0, 20).toBlocking().first();
        assertEquals("Cats" + run, mine.data.get(0).name);
        assertEquals(2, mine.data.get(0).memberType);
    }

    private static Map<String, Object> thread(String title) {
        Map<String, Object> thread = new HashMap<>();
        thread.put("title", title);
        thread.put("desc", "text of " + title);
        Map<String, Object> user = new HashMap<>();
        user.put("id", 1);
        user.put("nickname", "writer");
        thread.put("user", user);
        return thread;
    }

    private static TeamIndexActivity openTeam(int id) throws Exception {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(DeepLinkHandler.open(from, "ypw://event_group/" + id));
        Intent intent = shadowOf(from).getNextStartedActivity();
        TeamIndexActivity page = Robolectric.buildActivity(TeamIndexActivity.class, intent).setup().get();
        idle(800);
        return page;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void aTeamsPageShowsItsInfoMembersAndFeedAndPagesAtTheBottom() throws Exception {
        int me = login("member", 0);
        int id = team(backend.addUser(new HashMap<String, Object>()), "Home", false);
        backend.addTeamMember(id, me, 0);
        for (int i = 1; i <= 11; i++) {
            backend.addTeamThread(id, 1, thread("post " + i));
        }
        backend.addTeamThread(id, 2, thread("rules"));

        TeamIndexActivity page = openTeam(id);
        assertEquals("Home" + run, text(page, R.id.name));
        assertEquals("about Home", text(page, R.id.desc));
        assertEquals("2成员", text(page, R.id.member_text));
        assertEquals("发表帖子", text(page, R.id.btn_apply));
        assertEquals(View.VISIBLE, page.findViewById(R.id.feeds_gourp).getVisibility());
        RecyclerView feed = ((XSwipeRefreshLayout) page.findViewById(R.id.refresh_layout)).getRecyclerView();
        assertNotNull(find(feed, "rules"));
        assertNotNull(find(feed, "post 11"));
        assertEquals(10 + 1, feed.getAdapter().getItemCount());

        // scrolling to the bottom loads the next page after the first
        for (int i = 0; i < 20 && feed.getAdapter().getItemCount() < 12; i++) {
            feed.scrollBy(0, 3000);
            idle(300);
        }
        assertEquals(12, feed.getAdapter().getItemCount());
        feed.scrollBy(0, 3000);
        idle(100);
        assertNotNull(find(feed, "post 1"));
    }

    @Test
    public void anOpenTeamIsJoinedAtOnceAVerifiedOneTakesAnApplicationItsOwnerApproves() throws Exception {
        int owner = login("boss", 0);
        int open = team(owner, "Open", false);
        int closed = team(owner, "Closed", true);
        int me = login("joiner", 0);

        TeamIndexActivity page = openTeam(open);
        assertEquals("加入小组", text(page, R.id.btn_apply));
        page.findViewById(R.id.btn_apply).performClick();
        idle(500);
        assertEquals("加入小组成功", ShadowToast.getTextOfLatestToast());
        assertEquals("发表帖子", text(page, R.id.btn_apply));
        assertEquals(0, backend.teamMemberType(open, me));

        page = openTeam(closed);
        page.findViewById(R.id.btn_apply).performClick();
        Dialog apply = ShadowDialog.getLatestDialog();
        assertEquals("申请加入“Closed" + run + "”小组", ((TextView) apply.findViewById(R.id.title)).getText().toString());
        apply.findViewById(R.id.dialog_positive_btn).performClick();
        idle(500);
        assertEquals("审核中", text(page, R.id.btn_apply));
        assertEquals(-1, backend.teamMemberType(closed, me));

        // the owner's page of the team leads to its applications
        loginAs("boss");
        page = openTeam(closed);
        assertEquals(View.VISIBLE, page.findViewById(R.id.manager_badge).getVisibility());
        page.findViewById(R.id.btn_manager).performClick();
        assertEquals(View.GONE, page.findViewById(R.id.manager_badge).getVisibility());
        Intent intent = shadowOf(page).getNextStartedActivity();
        TeamAppliedActivity applied = Robolectric.buildActivity(TeamAppliedActivity.class, intent).setup().get();
        idle(500);
        View list = applied.findViewById(R.id.recyclerview);
        assertNotNull(find(list, "joiner" + run));
        assertNotNull(find(list, "我想加入你们小组"));
        find(list, "同意").performClick();
        idle(500);
        assertNotNull(find(list, "已同意"));
        assertEquals(0, backend.teamMemberType(closed, me));
    }

    @Test
    public void theIntroAndNameAreEditedFromTheTeamsSettingsATakenNameIsRefused() throws Exception {
        int owner = login("chief", 0);
        int id = team(owner, "Edit", false);
        // a team name takes at most 7 letters there
        String tail = run;
        Map<String, Object> other = new HashMap<>();
        other.put("name", "O" + tail);
        backend.addTeam(owner, other);
        TeamInfoActivity info = Robolectric.buildActivity(TeamInfoActivity.class, new Intent().putExtra("id", id)).setup().get();
        idle(500);
        assertEquals("Edit" + run, text(info, R.id.name));
        info.findViewById(R.id.layout2).performClick();
        EditTeamDescActivity desc = Robolectric.buildActivity(EditTeamDescActivity.class,
                shadowOf(info).getNextStartedActivity()).setup().get();
        ((EditText) desc.findViewById(R.id.content)).setText("a new intro");
        desc.findViewById(R.id.secondary_activity_appbar_textbtn).performClick();
        idle(500);
        assertEquals("a new intro", shadowOf(desc).getResultIntent().getStringExtra("desc"));
        assertEquals("a new intro", ApiService.getInstance().api.getTeamInfo(id).toBlocking().first().intro);

        EditTeamNameActivity name = Robolectric.buildActivity(EditTeamNameActivity.class,
                new Intent().putExtra("id", id).putExtra("name", "Edit" + run)).setup().get();
        ((EditText) name.findViewById(R.id.edit_name)).setText("O" + tail);
        name.findViewById(R.id.secondary_activity_appbar_textbtn).performClick();
        idle(500);
        assertEquals("该小组名已被占用", ShadowToast.getTextOfLatestToast());
        assertFalse(name.isFinishing());
        ((EditText) name.findViewById(R.id.edit_name)).setText("R" + tail);
        name.findViewById(R.id.secondary_activity_appbar_textbtn).performClick();
        idle(500);
        assertEquals("R" + tail, shadowOf(name).getResultIntent().getStringExtra("name"));
        assertEquals("R" + tail, ApiService.getInstance().api.getTeamInfo(id).toBlocking().first().name);
    }

    /** The row of a list showing this text, or null. */
    static View item(View list, String text) {
        for (int i = 0; i < ((ViewGroup) list).getChildCount(); i++) {
            if (find(((ViewGroup) list).getChildAt(i), text) != null) {
                return ((ViewGroup) list).getChildAt(i);
            }
        }
        return null;
    }

    private static void manage(TeamMemberActivity a, String who, int action) throws Exception {
        find(item(a.findViewById(R.id.recyclerview), who), "管理").performClick();
        ListView actions = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_pack_list);
        actions.performItemClick(null, action, action);
        idle(400);
    }

    @Test
    public void theOwnerPromotesAndRemovesMembersAnAdminMayOnlyRemovePlainOnes() throws Exception {
        int amy = login("amy", 0);
        int bob = login("bob", 0);
        int owner = login("head", 0);
        int id = team(owner, "Crew", false);
        backend.addTeamMember(id, amy, 0);
        backend.addTeamMember(id, bob, 0);
        Intent intent = new Intent().putExtra("id", id).putExtra("creator_title", "组长").putExtra("admin_title", "管理员");
        TeamMemberActivity a = Robolectric.buildActivity(TeamMemberActivity.class, intent).setup().get();
        idle(500);
        manage(a, "amy" + run, 1);
        assertEquals(1, backend.teamMemberType(id, amy));
        assertNotNull(find(item(a.findViewById(R.id.recyclerview), "amy" + run), "管理员"));

        loginAs("amy");
        a = Robolectric.buildActivity(TeamMemberActivity.class, intent).setup().get();
        idle(500);
        assertEquals(null, find(item(a.findViewById(R.id.recyclerview), "head" + run), "管理"));
        find(item(a.findViewById(R.id.recyclerview), "bob" + run), "管理").performClick();
        assertEquals(1, ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_pack_list)).getAdapter().getCount());
        manage(a, "bob" + run, 0);
        assertEquals(-2, backend.teamMemberType(id, bob));
        assertEquals(null, find(a.findViewById(R.id.recyclerview), "bob" + run));
    }

    @Test
    public void anUnknownTeamShowsNoInfoAndAMembersOnlyTeamShowsItsIntroInsteadOfItsFeed() throws Exception {
        int owner = login("keeper", 0);
        TeamIndexActivity page = openTeam(9999);
        assertEquals(View.INVISIBLE, page.findViewById(R.id.member_group).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.bottombar).getVisibility());

        Map<String, Object> fields = new HashMap<>();
        fields.put("name", "Private" + run);
        fields.put("intro", "members only");
        fields.put("permit", 0);
        int id = backend.addTeam(owner, fields);
        backend.addTeamThread(id, 1, thread("secret"));
        login("outsider", 0);
        page = openTeam(id);
        assertEquals("加入小组", text(page, R.id.btn_apply));
        assertEquals(View.GONE, page.findViewById(R.id.feeds_gourp).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.desc_group).getVisibility());
        assertEquals("members only", text(page, R.id.desc));
    }
}
