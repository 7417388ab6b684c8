/*
 * Tests the one-to-one chat screen opened through the "p2pmessage" route. It covers sending text
 * and a picture, order across reopening, filtering arrivals by session, blocking through the
 * backend, and a notice account with no input. Each test logs IM in and picks a fresh contact id,
 * then opens the screen from a throwaway activity through the router. It then drives the input
 * panel or the IM service and reads the message list after laying it out by hand. Stored messages
 * outlive the activity, so a reopened screen loads what was sent before.
 */
package com.netease.bluebox.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.widget.GridView;
import android.widget.ListView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.netease.bluebox.R;
import com.netease.bluebox.backend.BackendStub;
import com.netease.bluebox.fragment.ScoreFragmentTest;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.msg.MessageBuilder;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import unnamed.IMManager;
import unnamed.IMManagerTest;
import unnamed.Router;

/** The chat screen as the route "p2pmessage" opens it, on IM as AppContext set it up. */
@RunWith(RobolectricTestRunner.class)
public class P2PMessageActivityTest {
    /**
     * A new id per test keeps messages stored by earlier tests out of each list's counts; nanoTime
     * makes the id distinct.
     */
    private String contact;

    @BeforeClass
    public static void backend() throws Exception {
        BackendStub.start();
    }

    @Before
    public void setUp() {
        IMManager.getInstance().login("me", "token");
        contact = "friend" + System.nanoTime();
    }

    private ActivityController<P2PMessageActivity> open() {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        // The route must be accepted; the intent it started then builds the real activity, and one
        // idle pass lets it load.
        assertTrue(Router.builder().setUrl("ypwv2://activity/p2pmessage?contactId=" + contact + "&name=Bob").open(from));
        Intent intent = shadowOf(from).getNextStartedActivity();
        ActivityController<P2PMessageActivity> c = Robolectric.buildActivity(P2PMessageActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    private static void type(Activity a, String text) {
        ((EditText) a.findViewById(R.id.editTextMessage)).setText(text);
        // Sends, then idles so that the send and the list update finish before the caller checks.
        a.findViewById(R.id.buttonSendMessage).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static RecyclerView list(Activity a) {
        RecyclerView list = (RecyclerView) a.findViewById(R.id.messageListView);
        // measure(0, 0) passes unspecified specs, and the fixed 480×800 layout then binds the
        // holders that row reads.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list;
    }

    private static String row(RecyclerView list, int i) {
        // The holder is null when the position was not laid out, and the call then fails with a
        // NullPointerException.
        return ((TextView) list.findViewHolderForAdapterPosition(i).itemView
                .findViewById(R.id.nim_message_item_text_body)).getText().toString();
    }

    @Test
    public void aTextAndAPictureSentThroughTheInputPanelShowInTheListAndAreStored() throws Exception {
        P2PMessageActivity a = open().get();
        type(a, "hello");
        // Sending a text clears the input field.
        assertEquals("", ((EditText) a.findViewById(R.id.editTextMessage)).getText().toString());
        assertEquals("hello", IMManagerTest.latest(contact).getContent());

        // the picture: "more", the image action, a file picked
        a.findViewById(R.id.buttonMore).performClick();
        View pager = a.findViewById(R.id.viewPager);
        pager.measure(0, 0);
        pager.layout(0, 0, 480, 400);
        GridView grid = (GridView) ((ViewGroup) pager).getChildAt(0);
        // The first cell of the first grid in the more panel is the image action; the pager is
        // laid out first so the grid has children to click.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        File picked = File.createTempFile("pic", ".png");
        // An empty temporary file is returned as the picked image's file URI.
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView list = list(a);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("hello", row(list, 0));
        assertNotNull(list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.image));
        assertEquals(MsgTypeEnum.image, IMManagerTest.latest(contact).getMsgType());
    }

    @Test
    public void messagesKeepTheirOrderAcrossReopeningAndOnlyThisSessionsArrivalsShow() throws Exception {
        ActivityController<P2PMessageActivity> c = open();
        type(c.get(), "one");
        // The pause keeps the sends from sharing a millisecond, so their order is unambiguous.
        Thread.sleep(2);
        type(c.get(), "two");
        // an empty or blank text is not sent
        type(c.get(), "   ");
        // The first screen is torn down fully, so the reopened one must load both stored texts
        // itself.
        c.pause().stop().destroy();

        P2PMessageActivity a = open().get();
        // a message IM tells for another session does not show here; one for this session does
        NIMClient.getService(MsgService.class).sendMessage(MessageBuilder.createTextMessage("other", SessionTypeEnum.P2P, "x"), false);
        Thread.sleep(2);
        NIMClient.getService(MsgService.class).sendMessage(MessageBuilder.createTextMessage(contact, SessionTypeEnum.P2P, "three"), false);
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView list = list(a);
        // Three rows, "one", "two" and "three"; the blank text and the message for "other" add
        // nothing.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("one", row(list, 0));
        assertEquals("two", row(list, 1));
        assertEquals("three", row(list, 2));
    }

    /** Opens the chat's more menu, whose one entry must read so, and taps it. */
    private static void menu(Activity a, String entry) {
        a.findViewById(R.id.secondary_activity_appbar_btn3).performClick();
        // The more button shows a dialog; the first entry of its list is checked against entry,
        // then clicked with a view built from the list's adapter.
        ListView options = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_pack_list);
        assertEquals(entry, options.getAdapter().getItem(0));
        options.performItemClick(options.getAdapter().getView(0, null, options), 0, 0);
    }

    @Test
    public void aChatShowsTheOtherUsersNicknameAndBlocksAndUnblocksThemOnTheBackend() throws Exception {
        int me = ScoreFragmentTest.signInGuest();
        int other = BackendStub.get().addUser(ScoreFragmentTest.map("nickname", "Carol"));
        // The contact becomes the backend user's accid, so the title shows that user's nickname.
        contact = (String) BackendStub.get().getUser(other).get("accid");
        P2PMessageActivity a = open().get();
        assertEquals("Carol", ((TextView) a.findViewById(R.id.secondary_activity_appbar_title)).getText().toString());
        menu(a, "屏蔽TA");
        // The block goes out in the background, so this waits until the backend lists the other
        // user among mine.
        ScoreFragmentTest.idleUntil(() -> BackendStub.get().getBlocks(me).contains(other));
        // reopened, the chat offers to unblock
        menu(open().get(), "取消屏蔽TA");
        // The unblock is also sent in the background, so this waits until my block list is empty.
        ScoreFragmentTest.idleUntil(() -> BackendStub.get().getBlocks(me).isEmpty());
    }

    @Test
    public void aNoticeAccountsChatTakesNoInput() {
        IMManagerTest.arrive(contact, IMManagerTest.comment("c"));
        // Marks the contact's user info with type "comment" before opening, and the screen then
        // hides the input bar and lists only the one arrived message.
        IMManager.getInstance().getUserInfo(contact).getExtensionMap().put("type", "comment");
        P2PMessageActivity a = open().get();
        assertEquals(View.GONE, a.findViewById(R.id.messageActivityBottomLayout).getVisibility());
        assertEquals(1, list(a).getAdapter().getItemCount());
    }
}
