/*
 * Covers the account screen, the name and phone editor, the intro editor and the post and comment
 * lists, against one BackendStub per class. Each test signs a user in through
 * ScoreFragmentTest.signIn. It opens the screen by a deep link or route from a plain host
 * activity, or by the activity's own start method, then builds the recorded intent with
 * Robolectric. Each edit is checked twice: in the backend's stored user and in AccountManager's
 * current user. idleUntil waits for answers that arrive off the main thread.
 */
package com.netease.bluebox.activity;

import static com.netease.bluebox.fragment.ScoreFragmentTest.idleUntil;
import static com.netease.bluebox.fragment.ScoreFragmentTest.map;
import static com.netease.bluebox.fragment.ScoreFragmentTest.signIn;
import static com.netease.bluebox.team.TeamTest.find;
import static com.netease.bluebox.team.TeamTest.laidOutShows;
import static com.netease.bluebox.team.TeamTest.onScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.netease.bluebox.R;
import com.netease.bluebox.api.ApiService;
import com.netease.bluebox.backend.BackendStub;
import com.netease.bluebox.view.SlidingTabLayout;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import unnamed.AccountManager;
import unnamed.GameDataManager;
import unnamed.DeepLinkHandler;
import unnamed.Router;
import unnamed.UidRequest;

/** The account screen (event_account), the name/phone editor (name_edit, phone_edit), the intro editor, and a user's posts and comments (my_delievery, user_threads). */
@RunWith(RobolectricTestRunner.class)
public class ProfileScreensTest {
    /**
     * Shared by all tests; each test signs in a fresh user under its own nickname.
     */
    private static BackendStub backend;

    @BeforeClass
    public static void start() throws Exception {
        backend = BackendStub.start();
    }

    /**
     * A plain host activity whose shadow records the next started intent.
     */
    private static Activity from() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    @Config(qualifiers = "w480dp-h800dp")
    public void theAccountScreenShowsTheUserOpensTheNameEditorAndLogsOut() throws Exception {
        // the app's start-up and the screen each load the user once; both answers are awaited before the logout,
        // as an answer after it would put the signed-in user back
        int[] userLoads = {0};
        // Counts every change event for type 102, with or without a payload; the test only needs
        // to know when two have arrived.
        GameDataManager.DataListener loadListener = new GameDataManager.DataListener() {
            public void onDataChangedWithPayload(int dataType, Object payload, Bundle extra) { userLoads[0]++; }
            public void onDataChanged(int dataType, Bundle extra) { userLoads[0]++; }
        };
        // Registered before signIn so that the start-up load is counted too.
        GameDataManager.getInstance().addListener(102, loadListener);
        int uid = signIn("acct", map());
        Activity from = from();
        assertTrue(DeepLinkHandler.open(from, "ypw://event_account"));
        // The event_account deep link opens EditAvatarActivity; its intent is built here.
        Activity a = Robolectric.buildActivity(EditAvatarActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
        assertEquals("acct", ((TextView) a.findViewById(R.id.edit_avatar_nickname_display)).getText().toString());
        assertEquals("未填写", ((TextView) a.findViewById(R.id.edit_avatar_phone_text)).getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.edit_avatar_logout).getVisibility());

        assertTrue(onScreen(a.findViewById(R.id.edit_avatar_name_layout)));
        assertTrue(onScreen(a.findViewById(R.id.edit_avatar_phone)));
        assertTrue(onScreen(a.findViewById(R.id.edit_avatar_logout)));
        a.findViewById(R.id.edit_avatar_name_layout).performClick();
        assertEquals(EditNameActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // The phone row opens the same editor class, marked by the type extra 1.
        a.findViewById(R.id.edit_avatar_phone).performClick();
        Intent phone = shadowOf(a).getNextStartedActivity();
        assertEquals(EditNameActivity.class.getName(), phone.getComponent().getClassName());
        assertEquals(1, phone.getIntExtra("type", 0));

        idleUntil(() -> userLoads[0] >= 2);
        a.findViewById(R.id.edit_avatar_logout).performClick();
        // the guest user's data comes back after the screen closes
        idleUntil(() -> a.isFinishing() && AccountManager.getCurrentUser().isGuestAccount());
        // After logout the screen finishes with result code 1.
        assertEquals(1, shadowOf(a).getResultCode());
        assertTrue(AccountManager.getCurrentUser().isGuestAccount());
        // The guest after logout is a different user from the one who signed in.
        assertTrue(AccountManager.getCurrentUserId() != uid);
    }

    @Test
    public void aRefusedLogoutLeavesTheAccountScreenUsable() throws Exception {
        int uid = signIn("stayer", map());
        // the sign-in was ended elsewhere, so the server refuses this device's logout
        ApiService.getInstance().api.logout(UidRequest.create(uid)).toBlocking().first();
        EditAvatarActivity a = Robolectric.buildActivity(EditAvatarActivity.class).setup().get();
        a.findViewById(R.id.edit_avatar_logout).performClick();
        idleUntil(() -> ShadowToast.showedToast("退出登录失败"));
        // One more idle runs the steps posted after the toast, so the loading view's state below
        // is final.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(a.isFinishing());
        // After the failure the loading view is hidden again and the screen stays open.
        assertFalse(a.loadingView.isShowing());
    }

    @Test
    public void theIntroIsSavedTrimmedAndABlankOrTooLongOneIsRefused() throws Exception {
        int uid = signIn("intro", map());
        Activity from = from();
        EditMyIntroActivity.start(from, 7, "old");
        Activity a = Robolectric.buildActivity(EditMyIntroActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
        EditText content = (EditText) a.findViewById(R.id.content);
        TextView save = (TextView) a.findViewById(R.id.secondary_activity_appbar_textbtn);
        StringBuilder longText = new StringBuilder();
        // 180 characters against a count hint that names 5 extra, which puts the limit at 175.
        for (int i = 0; i < 180; i++) {
            longText.append('x');
        }
        content.setText(longText);
        assertEquals("超出字数5个字", ((TextView) a.findViewById(R.id.count_hint_textview)).getText().toString());
        save.performClick();
        assertEquals("简介超出字数上限，请重新输入", ShadowToast.getTextOfLatestToast());
        // Spaces only are refused by changing the input's hint rather than by a toast, and the
        // screen stays open.
        content.setText("   ");
        save.performClick();
        assertEquals("请输入有效的签名", content.getHint().toString());
        assertFalse(a.isFinishing());

        // The surrounding spaces are stripped before saving, both on the backend and in the
        // current user.
        content.setText("  plays at night  ");
        save.performClick();
        idleUntil(a::isFinishing);
        assertEquals("plays at night", backend.getUser(uid).get("intro"));
        assertEquals("plays at night", AccountManager.getCurrentUser().intro);
    }

    @Test
    public void deliveriesListTheUsersCommentsAndPostsAndUserThreadsAnotherUsersPosts() throws Exception {
        int uid = signIn("writer", map());
        // Two posts and one comment by the user, so the tab labels read counts of 2 and 1.
        int first = backend.addThread(uid, 0, map("title", "My first post", "content", "<p>one</p>"));
        backend.addThread(uid, 0, map("title", "Second post", "content", "<p>two</p>"));
        backend.addComment("thread", first, uid, map("content", "<p>well played</p>"));
        Activity a = deliveries(0);
        SlidingTabLayout tabs = (SlidingTabLayout) a.findViewById(R.id.tab);
        // Tab 0 lists comments; the post count in the tab text arrives with the list load, so both
        // are awaited.
        idleUntil(() -> laidOutShows(a, "well played") && find(tabs, "帖子 2") != null);
        assertNotNull(find(tabs, "评论 1"));
        ((View) tabs.getTabView(1).getParent()).performClick();
        idleUntil(() -> laidOutShows(a, "Second post") && laidOutShows(a, "My first post"));

        // another user's posts through the user_threads link
        signIn("reader", map());
        Activity from2 = from();
        // The uid is passed as URI-encoded JSON in _simple_params.
        assertTrue(Router.builder().setUrl("ypwv2://activity/user_threads?_simple_params="
                + android.net.Uri.encode("{\"uid\":" + uid + "}")).open(from2));
        Intent threads = shadowOf(from2).getNextStartedActivity();
        Activity t = Robolectric.buildActivity(UserPostsActivity.class, threads).setup().get();
        idleUntil(() -> laidOutShows(t, "My first post"));
    }

    @Test
    public void anotherUsersCommentIsLikedFromTheirCommentList() throws Exception {
        int critic = signIn("critic", map());
        backend.addComment("thread", backend.addThread(critic, 0, map("title", "Guide")), critic, map("content", "<p>worth a like</p>"));
        signIn("fan", map());
        Activity from = from();
        // launch with a uid opens that user's list rather than the signed-in user's.
        UserDeliverActivity.launch(from, critic);
        Activity a = Robolectric.buildActivity(UserDeliverActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
        idleUntil(() -> laidOutShows(a, "worth a like"));
        a.findViewById(R.id.user_comment_like_btn).performClick();
        // Checked on the backend: the first comment on the critic's first page of 20 now has
        // exactly one like.
        idleUntil(() -> ApiService.getInstance().api.getUserComments(critic, 0, 20).toBlocking().first().data.get(0).likeCount == 1);
    }

    /** 我的发表 (the route my_delievery) on its tab: 0 the comments, 1 the posts. */
    public static Activity deliveries(int tab) {
        Activity from = from();
        assertTrue(Router.builder().setUrl("ypwv2://activity/my_delievery").open(from));
        Activity a = Robolectric.buildActivity(UserDeliverActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
        ((View) ((SlidingTabLayout) a.findViewById(R.id.tab)).getTabView(tab).getParent()).performClick();
        return a;
    }

    private static Activity open(String route) {
        Activity from = from();
        assertTrue(Router.builder().setUrl("ypwv2://activity/" + route).open(from));
        // Both the name_edit and phone_edit routes open EditNameActivity; the route's parameters
        // set its mode.
        return Robolectric.buildActivity(EditNameActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
    }

    private static TextView save(Activity a) {
        return (TextView) a.findViewById(R.id.secondary_activity_appbar_textbtn);
    }

    @Test
    public void aNewNicknameIsSavedOnTheBackendAndInTheCurrentUser() throws Exception {
        int uid = signIn("oldname", map());
        Activity a = open("name_edit");
        EditText input = (EditText) a.findViewById(R.id.edit_name);
        assertEquals("oldname", input.getText().toString());
        // Six characters including a space and a digit are accepted.
        input.setText("Hawk 2");
        save(a).performClick();
        idleUntil(a::isFinishing);
        assertEquals("Hawk 2", backend.getUser(uid).get("nickname"));
        assertEquals("Hawk 2", AccountManager.getCurrentUser().nickname);
    }

    @Test
    public void anEmptyTooLongOrLineBreakOnlyNicknameIsRefusedAndEmojiAreDropped() throws Exception {
        int uid = signIn("keeper", map());
        Activity a = open("name_edit");
        EditText input = (EditText) a.findViewById(R.id.edit_name);
        input.setText("");
        assertFalse(save(a).isEnabled());
        // Eleven characters, one over the limit of 10, disables save; the click still runs the
        // listener, which shows the length toast.
        input.setText("elevenchars");
        assertFalse(save(a).isEnabled());
        save(a).performClick();
        assertEquals("The nickname cannot be longer than 10 characters", ShadowToast.getTextOfLatestToast());
        // Only line breaks count as blank and get their own toast.
        input.setText("\n\n");
        save(a).performClick();
        assertEquals("昵称不可为纯空格", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(a.isFinishing());
        // None of the refused saves reached the backend.
        assertEquals("keeper", backend.getUser(uid).get("nickname"));

        // The emoji's surrogate pair between the words is removed as it is typed.
        input.setText("ok\uD83D\uDE00go");
        assertEquals("okgo", input.getText().toString());
    }

    @Test
    public void thePhoneRouteEditsThePhoneNumber() throws Exception {
        int uid = signIn("caller", map());
        // the link names the phone mode in its typed parameters
        Activity a = open("phone_edit?_simple_params=" + android.net.Uri.encode("{\"type\":1}"));
        assertEquals("修改手机", ((TextView) a.findViewById(R.id.secondary_activity_appbar_title)).getText().toString());
        EditText input = (EditText) a.findViewById(R.id.edit_name);
        input.setText("13800000000");
        save(a).performClick();
        idleUntil(a::isFinishing);
        // The number is stored as telephone, and the nickname is left unchanged.
        assertEquals("13800000000", backend.getUser(uid).get("telephone"));
        assertEquals("caller", backend.getUser(uid).get("nickname"));
    }
}
