/*
 * Robolectric tests of the settings screen and the screens it leads to, run against a BackendStub
 * started once for the class. Each test builds activities, acts through clicks or Router URLs, and
 * then uses shadows to check started intents, WebView loads and headers, saved preferences or
 * backend state. idle pumps the main looper between short sleeps so background requests and posted
 * callbacks finish; where the backend answers, tests poll in bounded loops. routed and findWebView
 * are shared helpers, and findWebView is package-visible for other tests.
 */
package com.netease.bluebox.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AppCompatDelegate;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.netease.bluebox.R;
import com.netease.bluebox.backend.BackendStub;
import com.netease.bluebox.fragment.ScoreFragmentTest;
import com.netease.bluebox.web.KzWebJs;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;

import unnamed.CommonUtils;
import unnamed.PrefCache;
import unnamed.Router;

/** Settings (route "settings"), about us and the in-app browser reached from http links. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    @BeforeClass
    public static void backend() throws Exception {
        BackendStub.start();
    }

    /**
     * Runs at least one round even for 0 ms. Each round drains the main looper and then sleeps 20
     * ms, so idle(100) runs about five rounds.
     */
    static void idle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    /**
     * Fails unless the router handles the URL, then builds the WebActivity from the intent the
     * router started.
     */
    private static Activity routed(Activity from, String url) {
        assertTrue(Router.builder().setUrl(url).open(from));
        Intent next = shadowOf(from).getNextStartedActivity();
        // created only: on resume the page is told so through a javascript: url
        return Robolectric.buildActivity(WebActivity.class, next).create().get();
    }

    @Test
    public void nightModeIsSavedAndTheScreenRecreatedInIt() throws Exception {
        // A bare Activity serves as the starting point the router opens from.
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(Router.builder().setUrl("ypwv2://activity/settings").open(from));
        Intent next = shadowOf(from).getNextStartedActivity();
        // setup runs the full lifecycle; the button must start unselected.
        ActivityController<SettingActivity> c = Robolectric.buildActivity(SettingActivity.class, next).setup();
        SettingActivity first = c.get();
        assertFalse(first.findViewById(R.id.setting_night_btn).isSelected());

        first.findViewById(R.id.setting_night_btn).performClick();
        // Lets posted work run before reading the global night mode and the stored "night_mode"
        // flag.
        idle(100);
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertTrue(PrefCache.getAppBoolean("night_mode", false));
        // A second screen built from the same intent stands for the recreated one and must show
        // the flag as selected.
        SettingActivity again = Robolectric.buildActivity(SettingActivity.class, next).setup().get();
        assertTrue(again.findViewById(R.id.setting_night_btn).isSelected());
    }

    @Test
    public void clearingTheCacheEmptiesItsFoldersAndShowsTheFreedSize() throws Exception {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // 4096 zero bytes in the app's cache dir give the clear something to delete.
        File cached = new File(settings.getCacheDir(), "page.bin");
        try (FileOutputStream out = new FileOutputStream(cached)) {
            out.write(new byte[4096]);
        }
        settings.findViewById(R.id.setting_clear_cache).performClick();
        idle(100);
        assertFalse(cached.exists());
        // The expected text comes from the app's own formatter, so only the freed total of 0 is
        // checked.
        assertEquals(CommonUtils.formatFileSize(0),
                ((TextView) settings.findViewById(R.id.activity_setting_cachesize_textview)).getText().toString());
    }

    @Test
    public void anHttpLinkMarkedNotOutsideOpensTheBrowserWithTheTokenHeader() throws Exception {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        // The port comes from BackendStub.PORT_PROPERTY, 18080 by default. The _simple_params
        // query holds the JSON {"_web_ouside":false}, the mark that keeps this link inside the
        // app.
        String url = "http://127.0.0.1:" + System.getProperty(BackendStub.PORT_PROPERTY, "18080")
                + "/page?_simple_params=" + android.net.Uri.encode("{\"_web_ouside\":false}");
        Activity web = routed(from, url);
        WebView view = findWebView(web.getWindow().getDecorView());
        // Only the part before '?' is compared, as the loaded URL may carry a different query; the
        // actual URL serves as the failure message.
        assertTrue(shadowOf(view).getLastLoadedUrl(), shadowOf(view).getLastLoadedUrl().startsWith(url.substring(0, url.indexOf('?'))));
        // the token header is stamped with the time it was made
        assertFalse(shadowOf(view).getLastAdditionalHttpHeaders().get("X-Ypw-Token").isEmpty());

        // without the mark the link goes to the system browser
        assertTrue(Router.builder().setUrl("http://127.0.0.1/other").open(from));
        Intent outside = shadowOf(from).getNextStartedActivity();
        // ACTION_VIEW means the link was handed to another app rather than to the in-app browser.
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
    }

    @Test
    public void aLinkFollowedInTheBrowserGetsTheTokenHeaderAndItsScriptTheTokenOnlyOnThePagesOwnHost() throws Exception {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        String site = "http://127.0.0.1:" + System.getProperty(BackendStub.PORT_PROPERTY, "18080");
        WebView view = findWebView(routed(from, site + "/page?_simple_params="
                + android.net.Uri.encode("{\"_web_ouside\":false}")).getWindow().getDecorView());
        // The object the page's script reaches under the name "Kzweb".
        KzWebJs js = (KzWebJs) shadowOf(view).getJavascriptInterface("Kzweb");
        // Finishes the simulated page load, so the client's callbacks have run before the link
        // clicks below.
        shadowOf(view).performSuccessfulPageLoadClientCallbacks();
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, site + "/next");
        assertTrue(shadowOf(view).getLastAdditionalHttpHeaders().containsKey("X-Ypw-Token"));
        // Gives the posted token update time to reach the script interface.
        idle(50);
        assertFalse(js.getYpwToken().isEmpty());
        // A link to another host loads without the header and clears the script's token.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://other.example/page");
        assertEquals("http://other.example/page", shadowOf(view).getLastLoadedUrl());
        assertFalse(shadowOf(view).getLastAdditionalHttpHeaders().containsKey("X-Ypw-Token"));
        idle(50);
        assertNull(js.getYpwToken());
    }

    @Test
    public void aboutUsIsReachedFromSettingsAndLoadsTheLatestReleasesQrCode() throws Exception {
        // addFile returns the string the release uses as its QR code's location.
        String qrCode = BackendStub.get().addFile("qr.png", new byte[]{1, 2, 3});
        BackendStub.get().putRelease("com.netease.bluebox", 1, "v1", null, 0, "", qrCode);
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // This button starts the about screen, which is built from the started intent.
        settings.findViewById(R.id.setting_invite_friends).performClick();
        Intent next = shadowOf(settings).getNextStartedActivity();
        Activity about = Robolectric.buildActivity(AboutUsActivity.class, next).setup().get();
        // the code's picture is put in its view (a view without a url gets no controller); its loading is not awaited
        SimpleDraweeView code = (SimpleDraweeView) about.findViewById(R.id.about_us_imageview);
        ScoreFragmentTest.idleUntil(() -> code.getController() != null);
    }

    @Test
    public void theDailyPushSwitchIsSavedToTheUserAndShownAgain() throws Exception {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // Waits up to 100 rounds of about 20 ms for the account to be signed in before reading its
        // id.
        for (int i = 0; i < 100 && !unnamed.AccountManager.isLoggedIn(); i++) {
            idle(20);
        }
        int me = unnamed.AccountManager.getCurrentUserId();
        View push = settings.findViewById(R.id.activity_setting_push_daily);
        assertTrue(push.isSelected());
        push.performClick();
        // Waits until the current user's notifyType leaves 0, i.e. the switch's update came back.
        // The backend must then hold 1, and a new screen shows the switch off.
        for (int i = 0; i < 100 && unnamed.AccountManager.getCurrentUser().notifyType == 0; i++) {
            idle(20);
        }
        assertEquals(1, BackendStub.get().getUser(me).get("notify_type"));
        SettingActivity again = Robolectric.buildActivity(SettingActivity.class).setup().get();
        idle(300);
        assertFalse(again.findViewById(R.id.activity_setting_push_daily).isSelected());
    }

    @Test
    public void theAutoUpdateAndAutoCompleteSwitchesAreSavedAndShownAgain() {
        // No idling here: a newly built screen reads both switches straight back. The second
        // switch starts unselected.
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.activity_setting_autoupdate_button).performClick();
        SettingActivity again = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertTrue(again.findViewById(R.id.activity_setting_autoupdate_button).isSelected());
        assertFalse(again.findViewById(R.id.activity_setting_autocomplete_button).isSelected());
        again.findViewById(R.id.activity_setting_autocomplete_button).performClick();
        SettingActivity third = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertTrue(third.findViewById(R.id.activity_setting_autocomplete_button).isSelected());
    }

    /**
     * Puts a release with version code latest, opens settings, waits up to about 2 seconds while
     * the row still shows its checking text, then taps it. Returns the row text; when a popup
     * starts, it adds " -> ", the popup's short class name and its "type" extra run together, e.g.
     * ".activity.PopupActivity" with type 5 gives ".activity.PopupActivity5".
     */
    private static String versionRow(int latest) throws Exception {
        BackendStub.get().putRelease("com.netease.bluebox", latest, "v" + latest, null, 0, "");
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        TextView row = (TextView) settings.findViewById(R.id.setting_version_update);
        for (int i = 0; i < 100 && "检查更新中".equals(row.getText().toString()); i++) {
            idle(20);
        }
        row.performClick();
        Intent popup = shadowOf(settings).getNextStartedActivity();
        return row.getText() + (popup == null ? "" : " -> " + popup.getComponent().getShortClassName() + popup.getIntExtra("type", 0));
    }

    /**
     * A release three above the installed code brings the update offer and a type 5 popup; the
     * same code shows no popup.
     */
    @Test
    public void theVersionRowOffersANewerReleaseOnlyAndATapOpensTheUpdatePopup() throws Exception {
        int current = unnamed.AppUpdateInfo.getInstance().currentVersionCode;
        assertEquals("点击更新（最新版：v" + (current + 3) + "） -> .activity.PopupActivity5", versionRow(current + 3));
        assertEquals("已是最新版本", versionRow(current));
    }

    /**
     * Searches depth-first over children in order; returns the first WebView found, or null if
     * there is none.
     */
    static WebView findWebView(android.view.View v) {
        if (v instanceof WebView) {
            return (WebView) v;
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                WebView w = findWebView(g.getChildAt(i));
                if (w != null) {
                    return w;
                }
            }
        }
        return null;
    }
}
