/*
 * Drives the role screens of the account package against a BackendStub on the main looper. A
 * search by name lists the matching roles and a tap binds one, and a single-screen bind searches
 * and binds together. Refused roles and certify-only roles are handled, and the role manager
 * switches the current role and unbinds. Before each test the shared guest signs in and unbinds
 * every role it still holds, then the test seeds roles tagged with a fresh key. The
 * package-visible static helpers idle, list and row run the looper, lay out a RecyclerView and
 * read a row's text views. Results are checked through the role manager after requestBindRoles has
 * refreshed it.
 */
package com.netease.bluebox.boxaccount;

import static com.netease.bluebox.fragment.ScoreFragmentTest.signInGuest;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.netease.bluebox.R;
import com.netease.bluebox.api.ApiService;
import com.netease.bluebox.api.Request;
import com.netease.bluebox.backend.BackendStub;
import com.netease.bluebox.boxaccount.bindrole.BindRoleActivity;
import com.netease.bluebox.boxaccount.bindrole.BindRoleInputActivity;
import com.netease.bluebox.boxaccount.role_manager.RoleManagerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import unnamed.AccountLoginManager;

/** Binding a game role (name -> matching roles -> bind) and the role manager, over the backend's roles. */
@RunWith(RobolectricTestRunner.class)
public class RoleJobsTest {
    private BackendStub backend;
    /**
     * User id of the signed-in guest; the refusal test binds a role to me + 1000 so that the owner
     * differs from this guest.
     */
    private int me;
    private String key;

    @Before
    public void signIn() throws Exception {
        backend = BackendStub.start();
        me = signInGuest();
        // Suffix that keeps this test's role ids and names apart from those left by other tests.
        // With key "k5", role("a", "Hero") becomes role_id "k5a" and role_name "Herok5", so a
        // search for "Herok5" matches that role alone.
        key = "k" + System.nanoTime();
        // the guest user stays the same across tests: it starts with no bound role
        for (BindRoleInfo bound : ApiService.getInstance().api.getBindRoles().toBlocking().first().data) {
            // Unbinding needs both the role_id and the sid of each bound role; once the loop ends,
            // the guest starts the test with none bound.
            Request request = new Request();
            request.addProperties("role_id", bound.roleId);
            request.addProperties("sid", bound.sid);
            ApiService.getInstance().api.unbindGameRole(request).toBlocking().first();
        }
    }

    /**
     * Builds a backend role record on server "1". The id gets the key as a prefix and the name
     * gets it as a suffix, so a search for the bare key matches every role of the current test.
     */
    private Map<String, Object> role(String id, String name) {
        Map<String, Object> role = new HashMap<>();
        role.put("role_id", key + id);
        role.put("sid", "1");
        role.put("role_name", name + key);
        return role;
    }

    /**
     * Each round sleeps 20 ms so background work can finish, then runs every task queued on the
     * main looper, so n rounds wait at least 20·n ms.
     */
    static void idle(int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static RecyclerView list(Activity a, int rows) throws InterruptedException {
        RecyclerView list = (RecyclerView) a.findViewById(R.id.recyclerview);
        // Polls for at most 100 rounds, about 2 s. If the count never reaches rows, the list is
        // still laid out and returned, and the caller's assertions fail instead.
        for (int i = 0; i < 100 && list.getAdapter().getItemCount() < rows; i++) {
            idle(1);
        }
        // Without an exact measure and layout, here 480 by 1600 px, the list binds no view holders
        // and findViewHolderForAdapterPosition returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list;
    }

    static TextView[] row(RecyclerView list, int position) {
        // The adapter stores a TextView array as each item view's tag. The tests read index 0 as
        // the role name, index 1 as the current/set-current label and index 2 as the unbind
        // control.
        return (TextView[]) list.findViewHolderForAdapterPosition(position).itemView.getTag();
    }

    @Test
    public void aNameFindsTheRolesAndBindingOneMakesItCurrent() throws Exception {
        backend.addRole(role("a", "Hero"));
        backend.addRole(role("b", "Mage"));
        BindRoleInputActivity input = Robolectric.buildActivity(BindRoleInputActivity.class).setup().get();
        ((EditText) input.findViewById(R.id.input)).setText("Mage" + key);
        input.findViewById(R.id.search_btn).performClick();
        // The search button starts BindRoleActivity for the typed name; only "Mage"+key matches,
        // so one row is expected.
        Intent search = shadowOf(input).getNextStartedActivity();
        assertEquals(BindRoleActivity.class.getName(), search.getComponent().getClassName());

        BindRoleActivity found = Robolectric.buildActivity(BindRoleActivity.class, search).setup().get();
        RecyclerView list = list(found, 1);
        assertEquals("Mage" + key, row(list, 0)[0].getText().toString());
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Binding ends by finishing the activity, and the loop waits up to 100 rounds for that.
        for (int i = 0; i < 100 && !found.isFinishing(); i++) {
            idle(1);
        }
        assertEquals(Activity.RESULT_OK, shadowOf(found).getResultCode());
        // Refreshes the role manager's bound roles from the backend so that getBindRoleInfo
        // reflects the new bind.
        AccountLoginManager.getInstance().getRoleManager().requestBindRoles().toBlocking().first();
        assertEquals(key + "b", AccountLoginManager.getInstance().getRoleManager().getBindRoleInfo().roleId);
    }

    @Test
    public void theOneScreenBindSearchesAndBindsTheFirstRoleFound() throws Exception {
        backend.addRole(role("g", "Solo"));
        BindGameAccountActivity a = Robolectric.buildActivity(BindGameAccountActivity.class).setup().get();
        View bar = a.findViewById(R.id.titlebar);
        ((EditText) bar.findViewById(R.id.edit)).setText("Solo" + key);
        // The title bar holds its own edit and search views, so they are looked up within it.
        bar.findViewById(R.id.search).performClick();
        list(a, 1);
        // Binds whatever the search listed first, here the single role "g".
        a.findViewById(R.id.bind_btn).performClick();
        for (int i = 0; i < 100 && !a.isFinishing(); i++) {
            idle(1);
        }
        AccountLoginManager.getInstance().getRoleManager().requestBindRoles().toBlocking().first();
        assertEquals(key + "g", AccountLoginManager.getInstance().getRoleManager().getBindRoleInfo().roleId);
    }

    @Test
    public void aRoleBoundElsewhereIsRefusedWithTheServersMessageAndOneToCertifyOpensThePage() throws Exception {
        backend.addRole(role("c", "Taken"));
        // The same role is also bound to another user, so the backend refuses it to this guest
        // with the message the toast shows.
        backend.addBoundRole(me + 1000, role("c", "Taken"));
        Map<String, Object> certify = role("d", "Shy");
        certify.put("certify", true);
        backend.addRole(certify);
        // An intent whose search_name is the bare key opens the result list directly and matches
        // both roles seeded here.
        Intent intent = new Intent().putExtra("search_name", key);
        BindRoleActivity found = Robolectric.buildActivity(BindRoleActivity.class, intent).setup().get();
        RecyclerView list = list(found, 2);
        assertEquals("Shy" + key, row(list, 1)[0].getText().toString());
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The toast arrives after a backend round trip, so polling until one exists avoids reading
        // it too early.
        for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) {
            idle(1);
        }
        assertEquals("该角色已被其他账号绑定", ShadowToast.getTextOfLatestToast());

        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent web = null;
        // Assigning inside the condition keeps the first started activity; the loop ends once
        // there is one, or after 100 rounds.
        for (int i = 0; i < 100 && (web = shadowOf(found).getNextStartedActivity()) == null; i++) {
            idle(1);
        }
        assertEquals(true, web.getStringExtra("url").endsWith("friend-certify?role_id=" + key + "d&sid=1"));
    }

    @Test
    public void theManagerListsTheBoundRolesSwitchesTheCurrentOneAndUnbinds() throws Exception {
        // Two roles are bound to this guest before the manager opens, and row 0 shows the current
        // one.
        backend.addBoundRole(me, role("e", "Second"));
        backend.addBoundRole(me, role("f", "First"));
        RoleManagerActivity manager = Robolectric.buildActivity(RoleManagerActivity.class).setup().get();
        RecyclerView list = list(manager, 2);
        assertEquals("当前角色", row(list, 0)[1].getText().toString());
        assertEquals("设为当前", row(list, 1)[1].getText().toString());

        // Index 1 of the second row's text views is its set-current label.
        row(list, 1)[1].performClick();
        for (int i = 0; i < 100 && !AccountLoginManager.getInstance().getRoleManager().isBound(roleInfo("e")); i++) {
            idle(1);
        }
        // Extra rounds let the list take its new order after the switch before it is laid out
        // again.
        idle(5);
        list = list(manager, 2);
        assertEquals("Second" + key + "  Lv.0", row(list, 0)[0].getText().toString());
        assertEquals("当前角色", row(list, 0)[1].getText().toString());

        // Index 2 opens a confirm dialog, and its positive button unbinds the second row, which is
        // now First.
        row(list, 1)[2].performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_positive_btn).performClick();
        for (int i = 0; i < 100 && list.getAdapter().getItemCount() > 1; i++) {
            idle(1);
        }
        assertEquals(1, AccountLoginManager.getInstance().getRoleManager().getBindRoles().size());
        // After First is unbound, the remaining role e stays current.
        assertEquals(key + "e", AccountLoginManager.getInstance().getRoleManager().getBindRoleInfo().roleId);
    }

    /**
     * Builds a BindRoleInfo carrying just the id and server of a role seeded with role(id, ...),
     * to hand to isBound.
     */
    private BindRoleInfo roleInfo(String id) {
        BindRoleInfo role = new BindRoleInfo();
        role.roleId = key + id;
        role.sid = "1";
        return role;
    }
}
