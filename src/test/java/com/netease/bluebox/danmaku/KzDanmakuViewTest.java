/*
 * Tests danmaku drawn over a web page and a video proxy cache, all driven through Robolectric on
 * the main looper. The two danmaku tests open WebActivity from a throwaway activity and feed items
 * through the shared backend stub. They then keep running the looper and redrawing the danmaku
 * view into a recording canvas until the expected text shows up. The proxy test serves a byte
 * pattern from a local HTTP server, reads it back through the proxy URL, waits for the cache
 * listener to report completion, then clears the cache from the settings screen. The backend stub
 * must be running before any test, which the class setup ensures.
 */
package com.netease.bluebox.danmaku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;

import com.netease.bluebox.R;
import com.netease.bluebox.activity.SettingActivity;
import com.netease.bluebox.activity.WebActivity;
import com.netease.bluebox.backend.BackendStub;
import com.sun.net.httpserver.HttpServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import unnamed.ProxyCacheListener;
import unnamed.VideoProxyServer;

/** Danmaku over a web page (WebActivity with danmaku enabled) and the video proxy cache. */
@RunWith(RobolectricTestRunner.class)
public class KzDanmakuViewTest {

    @BeforeClass
    public static void backend() throws Exception {
        BackendStub.start();
    }

    /**
     * Each round runs the tasks due on the paused main looper, then sleeps 20 ms of real time so
     * background threads can deliver results; five rounds therefore wait at least 100 ms.
     */
    private static void idle(int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** The texts a view draws. */
    private static List<String> drawn(View view) {
        // Draws the view once onto a 320×200 bitmap through a canvas that records only the
        // drawText(String, float, float, Paint) overload and paints nothing for it; text drawn
        // through any other overload is not captured.
        final List<String> texts = new ArrayList<>();
        view.draw(new Canvas(Bitmap.createBitmap(320, 200, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }
        });
        return texts;
    }

    @Test
    public void aPageWithDanmakuDrawsTheLoadedItemsAndItsButtonHidesAndShowsThem() throws Exception {
        BackendStub.get().addDanmaku(31, "event", Collections.<String, Object>singletonMap("content", "first!"));
        BackendStub.get().addDanmaku(32, "event", Collections.<String, Object>singletonMap("content", "other page"));
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        // The page is opened for item id 31, so of the two items added above only "first!" may be
        // drawn; the item under 32 checks that filter.
        WebActivity.startWeb(from, "http://127.0.0.1/event", false, "", false, null, null, null, null, true, "event", 31);
        Activity web = Robolectric.buildActivity(WebActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
        KzDanmakuView danmaku = (KzDanmakuView) web.findViewById(R.id.sv_danmaku);

        List<String> texts = Collections.emptyList();
        // Up to 100 attempts of five idle rounds, at least 10 s of sleeping, because loading and
        // scrolling the items in both happen asynchronously.
        for (int i = 0; i < 100 && !texts.contains("first!"); i++) {
            idle(5);
            texts = drawn(danmaku);
        }
        assertTrue(texts.toString(), texts.contains("first!"));
        assertFalse(texts.contains("other page"));

        View button = web.findViewById(R.id.secondary_activity_appbar_btn3);
        // The button toggles: it starts selected with the danmaku shown, one click hides the view
        // and clears the selection, and a second click restores both.
        button.performClick();
        assertFalse(danmaku.isShown());
        assertFalse(button.isSelected());
        button.performClick();
        assertTrue(danmaku.isShown());
        assertTrue(button.isSelected());
    }

    @Test
    public void afterAPauseAndResumeThePagePollsOnAndDrawsOnlyTheNewItems() throws Exception {
        BackendStub.get().addDanmaku(33, "event", Collections.<String, Object>singletonMap("content", "early"));
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        WebActivity.startWeb(from, "http://127.0.0.1/event", false, "", false, null, null, null, null, true, "event", 33);
        ActivityController<WebActivity> c = Robolectric.buildActivity(WebActivity.class, shadowOf(from).getNextStartedActivity()).setup();
        KzDanmakuView danmaku = (KzDanmakuView) c.get().findViewById(R.id.sv_danmaku);
        List<String> texts = Collections.emptyList();
        for (int i = 0; i < 100 && !texts.contains("early"); i++) {
            idle(5);
            texts = drawn(danmaku);
        }
        assertTrue(texts.toString(), texts.contains("early"));

        // "late" is added while the activity is paused, so only polling that continues after
        // resume can bring it in.
        c.pause();
        BackendStub.get().addDanmaku(33, "event", Collections.<String, Object>singletonMap("content", "late"));
        c.resume();
        // the next poll comes 20 s later; by then "early" has scrolled away and is not fetched again
        for (int i = 0; i < 300 && !texts.contains("late"); i++) {
            idle(5);
            texts = drawn(danmaku);
        }
        assertTrue(texts.toString(), texts.contains("late"));
        assertFalse(texts.toString(), texts.contains("early"));
    }

    @Test
    public void theVideoProxyServesTheOriginThroughItsCacheWhichSettingsClears() throws Exception {
        // Each byte is the low eight bits of its index, so the 20000-byte body is not uniform.
        final byte[] video = new byte[20000];
        for (int i = 0; i < video.length; i++) {
            video[i] = (byte) i;
        }
        // Port 0 lets the system pick a free port, which is read back below to build the origin
        // URL.
        HttpServer origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        origin.createContext("/v.mp4", exchange -> {
            exchange.sendResponseHeaders(200, video.length);
            exchange.getResponseBody().write(video);
            exchange.close();
        });
        origin.start();
        try {
            String uri = "http://127.0.0.1:" + origin.getAddress().getPort() + "/v.mp4";
            // A one-element array lets the anonymous listener store the finished cache file, since
            // captured locals must be effectively final.
            final File[] cached = {null};
            VideoProxyServer proxy = VideoProxyServer.getInstance();
            // The listener is registered together with the video's metadata before the proxy URL
            // is requested; it keeps the file only when progress reaches 100.
            proxy.registerCacheListener(new ProxyCacheListener() {
                public void onCacheProgress(File file, String url, int percents) {
                    if (percents == 100) {
                        cached[0] = file;
                    }
                }
            }, VideoProxyServer.createVideoData(5, uri, "video/mp4", video.length, "u5"));
            String proxied = proxy.getProxyUrl(uri);
            assertTrue(proxied.startsWith("http://127.0.0.1:"));

            ByteArrayOutputStream got = new ByteArrayOutputStream();
            try (InputStream in = new URL(proxied).openStream()) {
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) != -1; ) {
                    got.write(buf, 0, n);
                }
            }
            assertEquals(video.length, got.size());
            // The whole body can arrive before the cache reports completion, so this waits up to
            // 100 single idle rounds for the 100 percent callback.
            for (int i = 0; i < 100 && cached[0] == null; i++) {
                idle(1);
            }
            assertEquals(video.length, cached[0].length());

            SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
            // The click must delete the cached file before it returns, because existence is
            // checked straight after it without idling.
            settings.findViewById(R.id.setting_clear_cache).performClick();
            assertFalse(cached[0].exists());
        } finally {
            // Stops the origin with no delay even when an assertion failed, so its port is
            // released.
            origin.stop(0);
        }
    }
}
