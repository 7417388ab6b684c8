/*
 * Checks the app's start under Robolectric against a BackendStub that is started once for the
 * class. It covers the launcher activity handing over to TopActivity, tab switching, following a
 * redirect_url extra, the popup passing that extra on, and Welcome's permission dialogs.
 * Start.idle and Start.waitForNextActivity move the main looper forward in real time, and top
 * builds TopActivity directly, without the splash. visibleTab reports the first visible fragment
 * of the support manager.
 */
package com.netease.bluebox;

import static com.netease.bluebox.team.TeamTest.onScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.widget.Button;
import android.widget.TextView;
import android.support.v4.app.FragmentActivity;

import com.netease.bluebox.activity.PopupActivity;
import com.netease.bluebox.activity.SettingActivity;
import com.netease.bluebox.activity.TopActivity;
import com.netease.bluebox.backend.BackendStub;
import com.netease.bluebox.fragment.MeFragment;
import com.netease.bluebox.fragment.ScoreFragment;
import com.netease.bluebox.info.InfoFragment;
import com.netease.bluebox.team.TeamTabFragment;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;

/** The program's start: AppContext, Welcome's splash, TopActivity and its tabs, links. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @BeforeClass
    public static void backend() throws Exception {
        BackendStub.start();
    }

    private static Activity top(Intent intent) throws Exception {
        // Built directly from the given intent, so the tab and link cases do not wait out the
        // splash.
        Activity top = Robolectric.buildActivity(TopActivity.class, intent).setup().get();
        Start.idle(300);
        return top;
    }

    private static Fragment visibleTab(Activity activity) {
        for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            // Returns the first visible fragment in manager order, or null when none is visible.
            if (f != null && f.isVisible()) {
                return f;
            }
        }
        return null;
    }

    @Test
    public void theLauncherOpensWelcomeWhoseSplashHandsOverToTheMainScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The manifest must name AppContext as the application class for this check and the cast
        // on the next line.
        assertTrue(app instanceof AppContext);
        // SERVER2, which the build filled with the backend stand-in's address
        assertEquals("http://127.0.0.1:" + System.getProperty(BackendStub.PORT_PROPERTY, "18080") + "/", ((AppContext) app).getServerName());
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);

        Activity welcome = Robolectric.buildActivity(
                com.netease.bluebox.activity.Welcome.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        Intent next = Start.waitForNextActivity(welcome, 15000);
        assertEquals(TopActivity.class.getName(), next.getComponent().getClassName());
        // Welcome must have finished itself as it handed over.
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void theTabsSwitchBackAndForth() throws Exception {
        Activity top = top(new Intent());
        // Before any click, the visible tab is ScoreFragment.
        assertTrue(visibleTab(top) instanceof ScoreFragment);
        // The tabs are visited in an order that ends on the starting tab, so the test also shows
        // it can come back after the others.
        int[] tabs = {R.id.bottom_bar_subject_clicklayout, R.id.bottom_bar_category_clicklayout,
                R.id.bottom_bar_personality_clicklayout, R.id.bottom_bar_recommend_clicklayout};
        Class<?>[] shown = {InfoFragment.class, TeamTabFragment.class, MeFragment.class, ScoreFragment.class};
        for (int i = 0; i < tabs.length; i++) {
            // Each click gets 500 ms of looper time before the visible fragment is checked.
            top.findViewById(tabs[i]).performClick();
            Start.idle(500);
            assertEquals(shown[i], visibleTab(top).getClass());
        }
    }

    @Test
    public void theLinkWelcomeWasOpenedWithIsFollowedFromTheMainScreen() throws Exception {
        Intent intent = new Intent();
        intent.putExtra("redirect_url", "ypwv2://activity/settings");
        Activity top = top(intent);
        // TopActivity follows the link while starting, so the first activity it starts is
        // SettingActivity.
        Intent opened = shadowOf(top).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void theUpdatePopupPassesTheLinkOnToTheMainScreen() throws Exception {
        // No newer version is known, so the popup Welcome opened (type 4) goes straight on.
        Intent intent = new Intent().putExtra("type", 4).putExtra("redirect_url", "ypwv2://activity/settings");
        Activity popup = Robolectric.buildActivity(PopupActivity.class, intent).setup().get();
        // The popup must start TopActivity during setup and copy redirect_url onto that intent
        // unchanged.
        Intent next = shadowOf(popup).getNextStartedActivity();
        assertEquals(TopActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("ypwv2://activity/settings", next.getStringExtra("redirect_url"));
    }

    @Test
    public void aPermissionStillMissingOnReturnFromTheSettingsIsAskedForByName() throws Exception {
        // Storage granted, phone state not: on coming back from the settings the dialog names the
        // phone permission only.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Activity welcome = Robolectric.buildActivity(com.netease.bluebox.activity.Welcome.class).setup().get();
        // onActivityResult is protected, so it is called through reflection, with 100 as the
        // request code of the return from the settings.
        Method onResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
        onResult.setAccessible(true);
        onResult.invoke(welcome, 100, Activity.RESULT_OK, null);
        // The latest dialog is the one Welcome showed in answer to that result.
        TextView asked = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_title);
        assertTrue(asked.getText().toString().contains("获取手机信息"));
        assertTrue(!asked.getText().toString().contains("读写手机存储"));
    }

    @Test
    @Config(qualifiers = "w480dp-h800dp")
    public void refusedPermissionsShowTheTipDialogWhoseButtonsShowAndWork() throws Exception {
        // The qualifiers fix the screen at 480x800 dp, so the button positions that onScreen
        // checks do not depend on the default device.
        Activity welcome = Robolectric.buildActivity(com.netease.bluebox.activity.Welcome.class).setup().get();
        // the person refuses both permissions Welcome asks for
        ShadowActivity.IntentForResult asked = shadowOf(welcome).getNextStartedActivityForResult();
        String[] names = asked.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        // Replies with the same names and a denied result for each, as the system would after two
        // refusals.
        shadowOf(welcome).receiveResult(asked.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                        new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED}));
        // Gives the main looper time to show the tip dialog.
        Start.idle(100);
        Dialog tip = ShadowDialog.getLatestDialog();
        Button settings = (Button) tip.findViewById(R.id.dialog_positive_btn);
        Button cancel = (Button) tip.findViewById(R.id.dialog_negative_btn);
        assertTrue(onScreen(settings) && onScreen(cancel));
        assertEquals("去设置", settings.getText().toString());
        assertEquals("取消", cancel.getText().toString());

        // The settings button must dismiss the dialog and open this app's details screen for
        // result.
        settings.performClick();
        assertFalse(tip.isShowing());
        ShadowActivity.IntentForResult opened = shadowOf(welcome).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.intent.getAction());
        // back from the settings with nothing granted: asked again, and 取消 leaves
        shadowOf(welcome).receiveResult(opened.intent, Activity.RESULT_CANCELED, null);
        // The same dialog instance is shown again on return, so the reference kept above is the
        // one checked.
        assertTrue(tip.isShowing());
        cancel.performClick();
        assertFalse(tip.isShowing());
        // Cancelling from the tip dialog ends Welcome.
        assertTrue(welcome.isFinishing());
    }
}
