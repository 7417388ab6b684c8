/*
 * Runs the download paths against BackendStub's file endpoint with real packages built by the aapt
 * tool. A game's NewDownloadStateView, with its downloadController given a Game, is clicked
 * through start, pause, resume, failure and the paid case, and progress is read from the Game's
 * status fields. DownloadManager.unpackData is checked on a damaged and then an intact zip. The
 * app update path goes from SettingActivity through PopupActivity types 5 and 4 to an install
 * intent. Each test starts with Wi-Fi reported connected and a fresh AboutUsActivity as the
 * context. expectArchive registers the package info the install check will look up.
 */
package com.netease.bluebox.view;

import static com.netease.bluebox.fragment.ScoreFragmentTest.idleUntil;
import static com.netease.bluebox.team.TeamTest.onScreen;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import com.netease.bluebox.account.LoginActivity;
import com.netease.bluebox.activity.AboutUsActivity;
import com.netease.bluebox.R;
import com.netease.bluebox.activity.PopupActivity;
import com.netease.bluebox.activity.SettingActivity;
import com.netease.bluebox.api.ApiService;
import com.netease.bluebox.backend.BackendStub;
import com.netease.bluebox.data.Game;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import unnamed.AccountManager;
import unnamed.AppSettings;
import unnamed.AppUpdateInfo;
import unnamed.DownloadManager;
import unnamed.GameDownloadManager;
import unnamed.PayManager;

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
    /**
     * Rebuilt before each test. It is the context for the download views and the package manager
     * whose archive info expectArchive sets.
     */
    private AboutUsActivity activity;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = BackendStub.start();
        // aapt runs once per class, and every game test serves these same bytes.
        apk = aapt("com.example.game", 3);
    }

    @Before
    public void setUp() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Makes the connectivity service report a connected Wi-Fi network as the active one.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        activity = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        // Resets the stub's file rate to 0 each test. Tests that need to catch a transfer mid-way
        // set a nonzero rate themselves.
        backend.setFileRate(0);
    }

    /**
     * Writes a manifest with only a package and versionCode, plus a 400 × 1024 = 409600-byte
     * asset. The asset is filled from Random seeded with the version, so the same version always
     * yields the same bytes. It packs them with aapt found on the PATH against framework-res at a
     * fixed path, and fails unless aapt exits with 0.
     */
    static byte[] aapt(String pkg, int version) throws Exception {
        File dir = Files.createTempDirectory("apk").toFile();
        File manifest = new File(dir, "AndroidManifest.xml");
        Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\""
                + pkg + "\" android:versionCode=\"" + version + "\"/>").getBytes("UTF-8"));
        File assets = new File(dir, "assets");
        assets.mkdir();
        byte[] payload = new byte[400 * 1024];
        new Random(version).nextBytes(payload);
        Files.write(new File(assets, "data.bin").toPath(), payload);
        File out = new File(dir, "out.apk");
        Process p = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-A", assets.getPath(), "-I",
                "/usr/share/android-framework-res/framework-res.apk", "-F", out.getPath()).inheritIO().start();
        assertEquals(0, p.waitFor());
        return Files.readAllBytes(out.toPath());
    }

    /**
     * Robolectric reads no signatures from an archive: the package info parsed from the bytes is
     * what the device's check would find at the path the download lands on.
     */
    private void expectArchive(String file, byte[] bytes) throws Exception {
        File tmp = File.createTempFile("game", ".apk");
        Files.write(tmp.toPath(), bytes);
        // The key is the download directory plus the file name, so the file argument must match
        // the name the download is saved under.
        shadowOf(activity.getPackageManager()).setPackageArchiveInfo(AppSettings.getInstance().getDownloadPath() + file,
                activity.getPackageManager().getPackageArchiveInfo(tmp.getPath(), 0));
    }

    /** A game on the backend with one pack, its apk served as file (or not served: 404). */
    private Game game(String file, boolean served, boolean paid) throws Exception {
        Map<String, Object> pack = new HashMap<>();
        pack.put("id", 1);
        pack.put("package_name", "com.example.game");
        pack.put("version", 3);
        pack.put("size", apk.length);
        // An unserved pack gets a url under files/ for a name never added to the stub, which the
        // file endpoint answers with 404.
        pack.put("download_url", served ? backend.addFile(file, apk) : backend.getBaseUrl() + "files/" + file);
        Map<String, Object> fields = new HashMap<>();
        fields.put("name_cn", file);
        fields.put("is_pay_for", paid);
        fields.put("packs", Collections.singletonList(pack));
        int id = backend.addGame(fields);
        // A paid game's download is registered under "com.example.game_3.apk", the package name
        // and version, instead of the served file name.
        expectArchive(paid ? "com.example.game_3.apk" : file, apk);
        // Fetched back through the API, so the Game holds the pack and pay fields as the app
        // itself parses them.
        return ApiService.getInstance().api.acquireGameDetail(id, null, null).toBlocking().first();
    }

    private NewDownloadStateView button(Game game) {
        NewDownloadStateView view = new NewDownloadStateView(activity);
        view.downloadController.setGame(game);
        return view;
    }

    /**
     * Polls up to 1500 × 10 ms, about 15 s, then idles once more so callbacks posted at the last
     * moment also run. It returns silently on timeout, and the following asserts catch it.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static byte[] read(String uri) throws Exception {
        return Files.readAllBytes(new File(Uri.parse(uri).getPath()).toPath());
    }

    @Test
    public void gameDownloadsToItsFileWithProgress() throws Exception {
        // Slows the file endpoint so the download can be seen with a percentage between start and
        // end.
        backend.setFileRate(256 * 1024);
        Game game = game("game1.apk", true, false);
        NewDownloadStateView view = button(game);
        assertEquals(0, view.downloadController.status);

        view.performClick();
        waitFor(() -> game.mDataStatus.getDownloadPercent() > 0);
        assertEquals(1, game.mDataStatus.getDownloadStatus());
        assertEquals(4, view.downloadController.status);
        // While downloading, the button shows the percentage as digits followed by "%".
        assertTrue(view.button.getText().toString().matches("\\d+%"));
        waitFor(() -> game.mDataStatus.getDownloadStatus() == 7);

        assertEquals(100, game.mDataStatus.getDownloadPercent());
        // The stored file must match the served package byte for byte.
        assertArrayEquals(apk, read(game.apkLocalUri));
        // The finished download joins the user's downloads on the server, and the install starts.
        int uid = backend.userOfToken(AccountManager.getTokenHeader().strToken);
        waitFor(() -> backend.getDownloads(uid).contains(game.id));
        assertTrue(backend.getDownloads(uid).contains(game.id));
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void pausedDownloadResumesFromItsBytes() throws Exception {
        backend.setFileRate(128 * 1024);
        Game game = game("game2.apk", true, false);
        NewDownloadStateView view = button(game);
        view.performClick();
        waitFor(() -> game.mDataStatus.getDownloadPercent() > 0);

        // A second click on the same button pauses the running download.
        view.performClick();
        waitFor(() -> game.mDataStatus.getDownloadStatus() == 2);
        assertEquals(5, view.downloadController.status);
        File file = new File(Uri.parse(game.apkLocalUri).getPath());
        long part = file.length();
        // After 300 ms the partial file must not have grown, which shows the transfer really
        // stopped.
        Thread.sleep(300);
        assertEquals(part, file.length());
        assertTrue(part > 0 && part < apk.length);

        backend.setFileRate(0);
        view.performClick();
        waitFor(() -> game.mDataStatus.getDownloadStatus() == 7);
        assertArrayEquals(apk, read(game.apkLocalUri));
        // The file was requested twice: from offset 0, then from the partial length. So the resume
        // continued from the bytes already on disk instead of starting over.
        assertEquals(Arrays.asList(0L, part), backend.getFileRequests("game2.apk"));
    }

    @Test
    public void missingFileIsRetriedThenEndsFailed() throws Exception {
        Game game = game("missing.apk", false, false);
        NewDownloadStateView view = button(game);
        view.performClick();
        // The wait is on status 5, the state this test expects for a pack whose url answers 404.
        waitFor(() -> game.mDataStatus.getDownloadStatus() == 5);

        assertEquals(5, game.mDataStatus.getDownloadStatus());
        assertEquals(8, view.downloadController.status);
        // Two tries of the url (retry limit 2), then the absent CDN url ends it for good.
        assertEquals(2, backend.getFileRequests("missing.apk").size());
        // The manager's first message must record the 404 status.
        assertTrue(GameDownloadManager.getInstance().messages.get(0).contains("[404]"));
    }

    @Test
    public void paidGameIsRefusedWhileUnpaidAndDownloadsOnceBought() throws Exception {
        Game game = game("paid.apk", true, true);
        NewDownloadStateView view = button(game);
        // Before purchase the controller shows status 17 for this paid game.
        assertEquals(17, view.downloadController.status);

        view.performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // The purchase flow starts (a guest is sent to log in) and nothing is downloaded.
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // No task is created and the file endpoint sees no request while the game is unpaid.
        assertNull(GameDownloadManager.getInstance().getTask(game.id));
        assertTrue(backend.getFileRequests("paid.apk").isEmpty());
        assertEquals(17, view.downloadController.status);
        PayManager.getInstance().cancelPay(); // the person backs out of signing in

        // Bought on the server: the paid url is handed out and the game downloads.
        backend.addPaidGame(backend.userOfToken(AccountManager.getTokenHeader().strToken), game.id);
        view.performClick();
        waitFor(() -> game.mDataStatus.getDownloadStatus() == 7);
        assertArrayEquals(apk, read(game.apkLocalUri));
    }

    /** A game's data pack (checked by the game's id) whose unpacking failed can be unpacked again. */
    @Test
    public void aDataPackThatFailedToUnpackIsUnpackedOnceFetchedAgain() throws Exception {
        File pack = File.createTempFile("data", ".zip");
        byte[] text = new byte[4096];
        // 4096 identical bytes compress to a short deflate stream, so a one-byte change inside it
        // breaks the unpacking.
        Arrays.fill(text, (byte) 'z');
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(pack))) {
            zip.putNextEntry(new ZipEntry("zqdata/level.txt"));
            zip.write(text);
        }
        byte[] good = Files.readAllBytes(pack.toPath());
        // the first copy arrived damaged inside its entry: it opens, but its unpacking fails
        byte[] damaged = good.clone();
        // A local header is 30 bytes, and the entry name "zqdata/level.txt" adds 16 more, for 46.
        // Index 50 therefore lands inside the compressed data.
        damaged[50] ^= 0x55;
        Files.write(pack.toPath(), damaged);
        List<Integer> results = new ArrayList<>();
        DownloadManager.UnpackListener listener = new DownloadManager.UnpackListener() {
            public void OnDataUnpackPercent(int checkID, int percent) {
            }

            public void OnDataUnpackResult(int checkID, int result, String message) {
                results.add(result);
            }
        };
        // 77 is the check id. Both calls use it, so the second unpack is the same game's pack
        // after a failed first try.
        DownloadManager.getInstance().unpackData(77, Uri.fromFile(pack).toString(), listener);
        idleUntil(() -> results.size() == 1);
        // The damaged copy must report result 6, once.
        assertEquals(Arrays.asList(6), results);

        // fetched again intact, the same game's pack is unpacked
        Files.write(pack.toPath(), good);
        DownloadManager.getInstance().unpackData(77, Uri.fromFile(pack).toString(), listener);
        idleUntil(() -> results.size() == 2);
        assertEquals(Arrays.asList(6, 0), results);
        // The intact copy reports 0, and its entry is extracted under the external storage root at
        // the entry's own path.
        assertArrayEquals(text, Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "zqdata/level.txt").toPath()));
    }

    @Test
    @Config(qualifiers = "w480dp-h800dp")
    public void appUpdateFoundInSettingsDownloadsThenInstalls() throws Exception {
        byte[] update = aapt("com.netease.bluebox", 2);
        // Publishes version 2 of the app's own package, served from app.apk, with the update size
        // set to that file's length.
        backend.putRelease("com.netease.bluebox", 2, "2.0", backend.addFile("app.apk", update), update.length, "new");
        expectArchive("app.apk", update);
        AppUpdateInfo aui = AppUpdateInfo.getInstance();

        // The settings screen asks for the latest release and offers it; its tap opens PopupActivity type 5.
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        View offer = settings.findViewById(R.id.setting_version_update);
        // (setOnClickListener leaves it clickable from the start: the answer is what is waited for)
        waitFor(aui::hasNewVersion);
        assertTrue(aui.hasNewVersion());
        offer.performClick();
        // The offer's tap starts PopupActivity, carrying "type" 5.
        Intent type5 = shadowOf(settings).getNextStartedActivity();
        assertEquals(5, type5.getIntExtra("type", -1));
        // The first type 5 popup starts the update download, because nothing has been downloaded
        // yet.
        Robolectric.buildActivity(PopupActivity.class, type5).setup();
        waitFor(() -> aui.status.getDownloadStatus() == 7);

        assertArrayEquals(update, read(aui.localUri));
        // With the file downloaded and its package info matching, needsDownload turns false, and
        // that switches type 5 to installing.
        assertFalse(aui.needsDownload());
        // Downloaded and checked: type 5 now installs the package.
        PopupActivity again = Robolectric.buildActivity(PopupActivity.class, type5).setup().get();
        waitFor(again::isFinishing);
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The install intent points at the downloaded file's uri.
        assertEquals(Uri.parse(aui.localUri), install.getData());

        // Welcome's update popup (type 4) offers it in its dialog, whose worded update button installs it as well.
        PopupActivity offered = Robolectric.buildActivity(PopupActivity.class, new Intent().putExtra("type", 4)).setup().get();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Button updateNow = (Button) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive_btn);
        assertTrue(onScreen(updateNow));
        assertEquals("立即更新", updateNow.getText().toString());
        updateNow.performClick();
        // Tapping "立即更新" finishes the type 4 popup at once and starts the install of the same
        // file.
        assertTrue(offered.isFinishing());
        assertEquals(Uri.parse(aui.localUri), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData());
    }
}
