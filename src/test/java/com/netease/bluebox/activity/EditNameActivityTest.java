package com.netease.bluebox.activity;

import static com.netease.bluebox.fragment.ScoreFragmentTest.idleUntil;
import static com.netease.bluebox.fragment.ScoreFragmentTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.netease.bluebox.R;
import com.netease.bluebox.backend.BackendStub;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

import unnamed.AccountManager;
import unnamed.Router;

/** The nickname and phone editor (routes name_edit, phone_edit). */
@RunWith(RobolectricTestRunner.class)
public class EditNameActivityTest {
    private static BackendStub backend;

    @BeforeClass
    public static void start() throws Exception {
        backend = BackendStub.start();
    }

    private static Activity open(String route) {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(Router.builder().setUrl("ypwv2://activity/" + route).open(from));
        return Robolectric.buildActivity(EditNameActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
    }

    private static TextView save(Activity a) {
        return (TextView) a.findViewById(R.id.secondary_activity_appbar_textbtn);
    }

    @Test
    public void aNewNicknameIsSavedOnTheBackendAndInTheCurrentUser() throws Exception {
        int uid = signIn("oldname", new HashMap<>());
        Activity a = open("name_edit");
        EditText input = (EditText) a.findViewById(R.id.edit_name);
        assertEquals("oldname", input.getText().toString());
        input.setText("Hawk 2");
        save(a).performClick();
        idleUntil(a::isFinishing);
        assertEquals("Hawk 2", backend.getUser(uid).get("nickname"));
        assertEquals("Hawk 2", AccountManager.getCurrentUser().nickname);
    }

    @Test
    public void anEmptyTooLongOrLineBreakOnlyNicknameIsRefusedAndEmojiAreDropped() throws Exception {
        int uid = signIn("keeper", new HashMap<>());
        Activity a = open("name_edit");
        EditText input = (EditText) a.findViewById(R.id.edit_name);
        input.setText("");
        assertFalse(save(a).isEnabled());
        input.setText("elevenchars");
        assertFalse(save(a).isEnabled());
        save(a).performClick();
        assertEquals("The nickname cannot be longer than 10 characters", ShadowToast.getTextOfLatestToast());
        input.setText("\n\n");
        save(a).performClick();
        assertEquals("昵称不可为纯空格", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(a.isFinishing());
        assertEquals("keeper", backend.getUser(uid).get("nickname"));

        input.setText("ok\uD83D\uDE00go");
        assertEquals("okgo", input.getText().toString());
    }

    @Test
    public void thePhoneRouteEditsThePhoneNumber() throws Exception {
        int uid = signIn("caller", new HashMap<>());
        // the link names the phone mode in its typed parameters
        Activity a = open("phone_edit?_simple_params=" + android.net.Uri.encode("{\"type\":1}"));
        assertEquals("修改手机", ((TextView) a.findViewById(R.id.secondary_activity_appbar_title)).getText().toString());
        EditText input = (EditText) a.findViewById(R.id.edit_name);
        input.setText("13800000000");
        save(a).performClick();
        idleUntil(a::isFinishing);
        assertEquals("13800000000", backend.getUser(uid).get("telephone"));
        assertEquals("caller", backend.getUser(uid).get("nickname"));
    }
}
