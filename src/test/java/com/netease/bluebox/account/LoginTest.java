/*
 * Drives LoginActivity's phone and email tabs against a BackendStub that runs for the whole class,
 * then checks AccountManager's current user, token and formal-account flag. Each test starts as a
 * guest. It opens the activity on a page index (0 for the phone tab, 1 for the email tab, as used
 * here), finds the tab fragment by type, types into its fields and clicks its login button.
 * Sign-in answers arrive off the main thread, so idleUntil alternates real sleeps with main-looper
 * idling until a condition holds. Account switching goes through SwitchAccountActivity, whose last
 * row opens the sign-in screen again.
 */
package com.netease.bluebox.account;

import static com.netease.bluebox.fragment.ScoreFragmentTest.signInGuest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.netease.bluebox.R;
import com.netease.bluebox.activity.SwitchAccountActivity;
import com.netease.bluebox.backend.BackendStub;
import com.netease.bluebox.data.User;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import unnamed.AccountManager;

/** Sign-in through LoginActivity's tabs, over the sign-in SDK stand-in and the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * Shared by every test in the class, and users added by one test remain for the next, so each
     * test creates its own users and asserts on their ids.
     */
    private static BackendStub backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        // Started once before any test; the field is static so the static helper account can reach
        // it.
        backend = BackendStub.start();
    }

    @Before
    public void guestDevice() {
        // The device token AppContext's start gets: the guest acts until someone signs in.
        signInGuest();
    }

    /**
     * setup() runs create, start and resume, so the tab fragments exist when this returns; the
     * page extra chooses the starting tab.
     */
    static LoginActivity open(int page) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class).putExtra("page", page);
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    static Fragment tab(LoginActivity activity, Class<?> type) {
        // Searches every fragment the support manager holds, not only the visible page; the first
        // instance of the type is returned, and a subclass also matches.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f;
            }
        }
        // Fails the test here instead of returning null, so callers never have to check.
        throw new AssertionError("no " + type.getSimpleName());
    }

    /**
     * The fragment's view must exist and the id must name an EditText in it; otherwise getView or
     * the cast throws.
     */
    static void type(Fragment f, int id, String text) {
        ((EditText) f.getView().findViewById(id)).setText(text);
    }

    /** Runs the main looper while background requests complete, until done holds or the time passes. */
    static void idleUntil(Callable<Boolean> done, int millis) throws Exception {
        // With 5000 ms the loop runs at most 250 rounds of 20 ms. The condition is checked before
        // each round, so the loop stops as soon as done holds. A 300 ms wait with a condition that
        // is always false runs all 15 rounds.
        for (int i = 0; i < millis / 20 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // idleFor only advances the looper's clock; the real sleep lets background threads
            // waiting on the backend make progress.
            Thread.sleep(20);
        }
        // One last idle runs whatever was posted during the final sleep, including when the time
        // ran out.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void emailAndPasswordSignInMakeTheBackendsUserCurrent() throws Exception {
        Map<String, Object> account = new HashMap<>();
        account.put("nickname", "mailer");
        account.put("bind_username", "mailer@163.com");
        account.put("login_type", User.LOGIN_TYPE_EMAIL);
        // The backend returns the new user's id, which the email sign-in must make current.
        final int uid = backend.addUser(account);

        LoginActivity activity = open(1);
        Fragment email = tab(activity, LoginEmailFragment.class);
        type(email, R.id.login_email, "mailer@163.com");
        type(email, R.id.login_pswd, "secret");
        TextView login = (TextView) email.getView().findViewById(R.id.login_btn);
        assertTrue(login.isEnabled());
        login.performClick();
        // Waits for both the user change and the finishing activity, because the two can complete
        // in different looper rounds.
        idleUntil(() -> AccountManager.getCurrentUserId() == uid && activity.isFinishing(), 5000);

        assertEquals(uid, AccountManager.getCurrentUser().id);
        assertEquals("mailer", AccountManager.getCurrentUser().nickname);
        assertTrue(AccountManager.isFormalAccount());
        // The stored token must be one the backend maps to the same user, so later requests act as
        // that user.
        assertEquals(uid, backend.userOfToken(AccountManager.getTokenHeader().strToken));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void emptyAccountOrCodeIsRefusedAndNobodySignsIn() throws Exception {
        // Saved so the end of the test can show that the guest set by guestDevice is still
        // current.
        final int guest = AccountManager.getCurrentUserId();
        LoginActivity activity = open(0);
        Fragment phone = tab(activity, LoginPhoneFragment.class);
        TextView login = (TextView) phone.getView().findViewById(R.id.login_btn);

        // Phone tab: the button stays off without a code, and a click is refused with the code's own words.
        type(phone, R.id.login_phone_num, "13800000000");
        // The button is disabled, but performClick still calls its listener, and that listener
        // shows the refusal toast.
        assertFalse(login.isEnabled());
        login.performClick();
        // There is no condition to wait for; 300 ms of looper rounds give the toast time to be
        // posted.
        idleUntil(() -> false, 300);
        assertEquals("请填写验证码", ShadowToast.getTextOfLatestToast());
        // Clears the number and fills the code to check the opposite missing field.
        type(phone, R.id.login_phone_num, "");
        type(phone, R.id.login_sms_code, "123456");
        login.performClick();
        idleUntil(() -> false, 300);
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());

        // Email tab: the sign-in SDK refuses an empty password; no backend sign-in follows.
        Fragment email = tab(activity, LoginEmailFragment.class);
        type(email, R.id.login_email, "nobody@163.com");
        TextView emailLogin = (TextView) email.getView().findViewById(R.id.login_btn);
        assertFalse(emailLogin.isEnabled());
        emailLogin.performClick();
        idleUntil(() -> false, 300);
        assertEquals("账号格式错误", ShadowToast.getTextOfLatestToast());

        // None of the refused clicks changed the signed-in user or closed the screen.
        assertEquals(guest, AccountManager.getCurrentUserId());
        assertFalse(AccountManager.isFormalAccount());
        assertFalse(activity.isFinishing());
    }

    /**
     * Creates an email user whose nickname is name and whose bound address is name plus the mail
     * domain, so signInByEmail with that address finds it.
     */
    static int account(String name) {
        Map<String, Object> fields = new HashMap<>();
        fields.put("nickname", name);
        fields.put("bind_username", name + "@163.com");
        fields.put("login_type", User.LOGIN_TYPE_EMAIL);
        return backend.addUser(fields);
    }

    /**
     * Only clicks the button; callers wait for the result themselves with idleUntil.
     */
    static void signInByEmail(LoginActivity activity, String email) {
        Fragment tab = tab(activity, LoginEmailFragment.class);
        type(tab, R.id.login_email, email);
        type(tab, R.id.login_pswd, "secret");
        tab.getView().findViewById(R.id.login_btn).performClick();
    }

    @Test
    public void signedInAccountsAreListedAndSwitchedByTheirStoredToken() throws Exception {
        final int first = account("first");
        final int second = account("second");
        // The first account becomes current through a normal email sign-in, which stores it for
        // switching.
        signInByEmail(open(1), "first@163.com");
        idleUntil(() -> AccountManager.getCurrentUserId() == first, 5000);

        SwitchAccountActivity switcher = Robolectric.buildActivity(SwitchAccountActivity.class).setup().get();
        ListView list = (ListView) switcher.findViewById(R.id.switch_list_view);
        // The last row adds an account through the sign-in screen.
        shadowOf(list).performItemClick(list.getAdapter().getCount() - 1);
        // Robolectric records the started activity instead of launching it, so the intent is read
        // from the shadow and the activity is built by hand.
        Intent add = shadowOf(switcher).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), add.getComponent().getClassName());
        // Page 1 is set on the switcher's intent before building, so the email tab is open for
        // typing.
        signInByEmail(Robolectric.buildActivity(LoginActivity.class, add.putExtra("page", 1)).setup().get(), "second@163.com");
        // A count of 3 means two signed-in accounts plus the add row; the list must refresh by
        // itself after the second sign-in.
        idleUntil(() -> AccountManager.getCurrentUserId() == second && list.getAdapter().getCount() == 3, 5000);
        assertEquals(3, list.getAdapter().getCount());

        // Only the first two rows are accounts; the row whose name reads first is clicked,
        // whatever order the list keeps them in.
        for (int i = 0; i < 2; i++) {
            // getView with no recycled view inflates a fresh row only to read its name; the rows
            // on screen are not touched.
            View row = list.getAdapter().getView(i, null, list);
            if ("first".equals(((TextView) row.findViewById(R.id.switch_item_uesr_name)).getText().toString())) {
                shadowOf(list).performItemClick(i);
            }
        }
        idleUntil(() -> AccountManager.getCurrentUserId() == first, 5000);
        assertEquals(first, AccountManager.getCurrentUserId());
        // Switching must restore the first account's own stored token, which the backend still
        // maps to that user.
        assertEquals(first, backend.userOfToken(AccountManager.getTokenHeader().strToken));
    }
}
