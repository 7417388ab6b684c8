/*
 * Exercises the about-us share panel and ShareHelper's share paths on a Robolectric device where
 * no sharing app is installed, against a backend stub started once for the class. One test checks
 * that the panel lists seven platform cells, each with a disabled icon, and that tapping any of
 * them leaves the panel open. Another checks that an image share without WeChat saves a PNG in the
 * external cache, shows a toast and reports that it has finished. The last checks that QQ and
 * Qzone shares pass through QQShareActivity and each end in exactly one not-installed error.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.netease.bluebox.R;
import com.netease.bluebox.activity.AboutUsActivity;
import com.netease.bluebox.backend.BackendStub;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import rx.Observable;

/** The share panel (about us' share button) and ShareHelper's image share; no third-party app is installed here. */
@RunWith(RobolectricTestRunner.class)
public class SharePanelTest {

    @BeforeClass
    public static void backend() throws Exception {
        // Runs once before all tests of the class, not before each test.
        BackendStub.start();
    }

    @Test
    public void aboutUsOpensThePanelWhosePlatformsAreNotInstalledAndOffersNoLinkForAUrl() {
        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        about.findViewById(R.id.secondary_activity_appbar_btn3).performClick();
        // The click shows a popup rather than starting an activity, so the panel is read back as
        // the latest PopupWindow the application's shadow recorded.
        PopupWindow panel = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(panel instanceof SharePanel && panel.isShowing());

        GridView grid = (GridView) panel.getContentView().findViewById(R.id.share_gridview);
        ListAdapter cells = grid.getAdapter();
        // copy link is offered for games and resources only, not for a url
        assertEquals(7, cells.getCount());
        for (int i = 0; i < cells.getCount(); i++) {
            android.view.View cell = cells.getView(i, null, grid);
            // The cell's name is used as the assertion message, so a failure names the platform
            // whose icon was enabled.
            assertFalse(((TextView) cell.findViewById(R.id.share_item_name)).getText().toString(),
                    cell.findViewById(R.id.share_item_icon).isEnabled());
            // a tap on a cell whose app is missing neither shares nor closes the panel
            grid.performItemClick(cell, i, i);
            assertTrue(panel.isShowing());
        }
    }

    @Test
    public void anImageShareWithoutWeChatSavesThePngSaysSoAndFinishes() throws Exception {
        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        // A one-element array lets the anonymous listener set a flag that the test can read
        // afterwards.
        final boolean[] finished = {false};
        ShareHelper.share(about, Observable.just(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)),
                new ShareHelper.OnShareFinishListener() {
                    public void onShareFinish() {
                        finished[0] = true;
                    }
                }, false);
        // The share finishes asynchronously. The loop drains the main looper and waits 20 ms, up
        // to 100 times (about 2 s), and stops as soon as the listener has run.
        for (int i = 0; i < 100 && !finished[0]; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(finished[0]);
        assertEquals("未安装微信", ShadowToast.getTextOfLatestToast());
        assertTrue(new File(about.getExternalCacheDir(), "share_image.png").length() > 0);
    }

    private ShareResultListener listener;

    @Test
    public void qqAndQzoneSharesEndWithTheirNotInstalledErrorReportedOnce() throws Exception {
        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        for (com.netease.bluebox.share.SharePlatform platform : new com.netease.bluebox.share.SharePlatform[]{
                com.netease.bluebox.share.SharePlatform.QQ, com.netease.bluebox.share.SharePlatform.QZONE}) {
            final java.util.List<String> results = new java.util.ArrayList<>();
            // ShareHelper holds the listener weakly: the test keeps it
            listener = new ShareResultListener() {
                public void onComplete() { results.add("complete"); }
                public void onCancel() { results.add("cancel"); }
                public void onError(ShareError e) { results.add(e.code + " " + e.message); }
            };
            ShareHelper.share(about, platform, new ShareData("t", "d", null, "http://127.0.0.1/p"), listener);
            // ShareHelper starts an activity carrying the URL in the shareURL extra. That Intent
            // is then used to build QQShareActivity, which is finishing as soon as setup ends
            // because QQ is missing.
            android.content.Intent started = shadowOf(about).getNextStartedActivity();
            assertEquals("http://127.0.0.1/p", started.getStringExtra("shareURL"));
            android.app.Activity qq = Robolectric.buildActivity(
                    com.netease.bluebox.share.platform.QQShareActivity.class, started).setup().get();
            assertTrue(qq.isFinishing());
            // After notifyComplete, the listener must hold exactly one entry: the error with code
            // -1 and the platform's not-installed message, with neither complete nor cancel.
            ShareHelper.notifyComplete();
            String expected = platform == com.netease.bluebox.share.SharePlatform.QQ ? "未安装QQ" : "未安装QQ空间";
            assertEquals(java.util.Collections.singletonList("-1 " + expected), results);
            assertEquals(expected, ShadowToast.getTextOfLatestToast());
        }
    }
}
