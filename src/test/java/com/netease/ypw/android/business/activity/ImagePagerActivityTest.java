package com.netease.ypw.android.business.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.netease.bluebox.R;
import com.netease.bluebox.backend.BackendStub;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

/** The picture viewer as posts, chats (a list of URLs) and the album (sized items, report) open it. */
@RunWith(RobolectricTestRunner.class)
public class ImagePagerActivityTest {
    private static BackendStub backend;
    static final ArrayList<String> URLS = new ArrayList<>(Arrays.asList("http://img/a.jpg", "http://img/b.jpg", "http://img/c.jpg"));

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = BackendStub.start();
    }

    static ViewPager pager(Activity viewer) {
        ViewPager pager = (ViewPager) viewer.findViewById(R.id.pager);
        pager.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        pager.layout(0, 0, 480, 800);
        return pager;
    }

    /** The picture of the page at index (pages carry their index as a tag). */
    static View page(ViewPager pager, int index) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View image = pager.getChildAt(i).findViewById(R.id.image);
            if (Integer.valueOf(index).equals(image.getTag(R.id.imageview_index))) {
                return image;
            }
        }
        return null;
    }

    static Activity open(ArrayList<ImagePagerActivity.ImageItem> items, boolean canSave, ImagePagerActivity.ReportConfig report) {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        if (items == null) {
            ImagePagerActivity.start(from, 1, URLS, true, canSave);
        } else {
            ImagePagerActivity.start(from, 0, items, false, canSave, report);
        }
        return Robolectric.buildActivity(ImagePagerActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
    }

    @Before
    public void deviceToken() {
        unnamed.AccountLoginManager.getInstance().registerDevice().toBlocking().first();
    }

    @Test
    public void theViewerPagesThroughTheURLsFromTheStartIndexAndATapCloses() {
        Activity viewer = open(null, false, null);
        ViewPager pager = pager(viewer);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        pager.setCurrentItem(2, false);
        pager(viewer);
        View last = page(pager, 2);
        assertTrue(last != null);

        long now = SystemClock.uptimeMillis();
        last.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        last.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(viewer.isFinishing());
    }

    static ListView longPress(Activity viewer) {
        page(pager(viewer), 0).performLongClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? null : (ListView) dialog.findViewById(R.id.dialog_pack_list);
    }

    static String item(ListView list, int i) {
        return ((TextView) list.getAdapter().getView(i, null, list)).getText().toString();
    }

    @Test
    public void aLongPressOffersSaveAndReportAsAllowedAndAReportIsSent() throws Exception {
        // neither save nor report: no dialog
        assertNull(longPress(open(null, false, null)));
        // save only
        ListView options = longPress(open(null, true, null));
        assertEquals(1, options.getAdapter().getCount());
        assertEquals("保存图片", item(options, 0));

        // someone else's album picture: it can be reported, the album and the picture are sent
        ArrayList<ImagePagerActivity.ImageItem> items = new ArrayList<>();
        items.add(ImagePagerActivity.newSizedImageItem("http://img/album.jpg", 40, 30));
        int reports = backend.getReports().size();
        Activity viewer = open(items, false, ImagePagerActivity.newReportConfig(true, 99));
        options = longPress(viewer);
        assertEquals(1, options.getAdapter().getCount());
        assertEquals("举报", item(options, 0));
        options.performItemClick(null, 0, 0);
        for (int i = 0; i < 100 && !"举报成功".equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("举报成功", ShadowToast.getTextOfLatestToast());
        assertEquals(reports + 1, backend.getReports().size());
        assertEquals(99, backend.getReports().get(reports).path("gid").asInt());
        assertEquals("http://img/album.jpg", backend.getReports().get(reports).path("desc").asText());
    }
}
