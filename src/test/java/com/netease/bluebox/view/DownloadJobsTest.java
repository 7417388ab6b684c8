package com.netease.bluebox.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;

import com.netease.bluebox.activity.AboutUsActivity;
import com.netease.bluebox.api.ApiService;
import com.netease.bluebox.backend.BackendStub;
import com.netease.bluebox.data.Game;
import unnamed.GameDownloadManager;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static java.util.Collections.singletonList;

/**
 * The download jobs as the app runs them: a game's download button (NewDownloadStateView and its
 * GameDownloadController) fetches the pack from the backend stand-in's file endpoint through
 * GameDownloadManager's task, and PopupActivity type 5 downloads the app update.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadJobsTest {
    private static BackendStub backend;
    /** A game's package (com.example.game, version 3), made by the build's aapt. */
    private static byte[] apk;
    private AboutUsActivity activity;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = BackendStub.start();
        apk = aapt("com.example.game", 3);
    }

    @Before
    public void setUp() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        activity = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        backend.setFileRate(0);
    }

    static byte[] aapt(String pkg, int version) throws Exception {
        File dir = Files.createTempDirectory("apk").toFile();
        File manifest = new File(dir, "AndroidManifest.xml");
        Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\""
                + pkg + "\" android:versionCode=\"" + version + "\"/>").getBytes("UTF-8"));
        File out = new File(dir, "out.apk");
        Process p = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-I",
                "/usr/share/android-framework-res/framework-res.apk", "-F", out.getPath()).inheritIO().start();
        assertEquals(0, p.waitFor());
        return Files.readAllBytes(out.toPath());
    }

    /** A game on the backend with one pack served from the file named file (absent: 404). */
    private Game game(String file, byte[] bytes, boolean paid) {
        Map<String, Object> pack = new HashMap<>();
        pack.put("id", 1);
        pack.put("package_name", "com.example.game");
        pack.put("version", 3);
        pack.put("size", bytes.length);
        pack.put("download_url", bytes == apk ? backend.addFile(file, bytes) : backend.getBaseUrl() + "files/" + file);
        Map<String, Object> fields = new HashMap<>();
        fields.put("name_cn", file);
        fields.put("is_pay_for", paid);
        fields.put("packs", singletonList(pack));
        int id = backend.addGame(fields);
        return ApiService.getInstance().api.acquireGameDetail(id, null, null).toBlocking().first();
    }

    private NewDownloadStateView button(Game game) {
        NewDownloadStateView view = new NewDownloadStateView(activity);
        view.downloadController.setGame(game);
        return view;
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void gameDownloadsToItsFileWithProgress() throws Exception {
        backend.setFileRate(1 << 20);
        Game game = game("game1.apk", apk, false);
        NewDownloadStateView view = button(game);
        assertEquals(0, view.downloadController.status);

        view.performClick();
        waitFor(() -> game.mDataStatus.getDownloadStatus() == 1);
        assertEquals(4, view.downloadController.status);
        waitFor(() -> game.mDataStatus.getDownloadPercent() > 0);
        int seen = game.mDataStatus.getDownloadPercent();
        assertEquals(seen + "%", view.button.getText().toString());
        waitFor(() -> game.mDataStatus.getDownloadStatus() == 7);

        assertEquals(7, game.mDataStatus.getDownloadStatus());
        assertEquals(100, game.mDataStatus.getDownloadPercent());
        assertArrayEquals(apk, Files.readAllBytes(new File(Uri.parse(game.apkLocalUri).getPath()).toPath()));
    }
}
