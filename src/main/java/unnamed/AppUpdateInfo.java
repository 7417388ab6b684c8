/*
 * Singleton that holds the server's description of the newest release alongside the local download
 * state. init restores the download id, the file and the downloaded version from the "app_update"
 * preferences, and save writes them back whenever they change. The download itself is run by
 * GameDownloadManager, which this class starts and cancels. onDownloaded marks the point where a
 * checked package becomes the one installUpdate opens.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.netease.bluebox.activity.PopupActivity;
import com.netease.bluebox.data.DataControl;

import java.io.File;

/**
 * What is known of this app's newer release (filled from the server's answer by the screens that
 * ask) and the state of its download, kept across restarts.
 */
public class AppUpdateInfo {
    private static AppUpdateInfo instance;

    public int currentVersionCode;
    public String srcName;
    public int latestVersionCode;
    public String latestVersionName;
    public boolean needUpdate;
    public boolean forceUpdate;
    public boolean noDisturb;
    public long size;
    public String updateMsg;
    public String updateUrl;
    public String urlCdn;

    public String uuid;
    public long downloadId = -1;
    public boolean continueIfFailed = false;
    /**
     * Set for a download started in the background: no progress notification is shown.
     */
    public boolean silent = false;
    public String localUri;
    public DataControl.DataStatus status = new DataControl.DataStatus();
    /**
     * The popup showing the download progress, while it shows it.
     */
    public PopupActivity progressActivity;

    private Context context;
    private SharedPreferences prefs;
    private int downloadedVersionCode = -1;

    public static AppUpdateInfo getInstance() {
        if (instance == null) {
            instance = new AppUpdateInfo();
        }
        return instance;
    }

    public void init(Context context) {
        // The application context is kept, so the singleton does not hold the caller's activity.
        this.context = context.getApplicationContext();
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            currentVersionCode = info.versionCode;
            srcName = info.versionName;
        } catch (Exception e) {
            Logger.error("AppUpdateInfo.init: " + e.toString());
        }
        prefs = context.getSharedPreferences("app_update", Context.MODE_PRIVATE);
        downloadId = prefs.getLong("download_id", -1);
        localUri = prefs.getString("local_uri", null);
        downloadedVersionCode = prefs.getInt("downloaded_version", -1);
    }

    public boolean hasNewVersion() {
        // Both the server's flag and a higher version code are needed; needUpdate for the
        // installed version code still gives false.
        return needUpdate && latestVersionCode > currentVersionCode;
    }

    /**
     * False when the server asked not to disturb, or when this version was already offered.
     */
    public boolean shouldPrompt() {
        // Before init, prefs is null and only noDisturb decides. Example: with prompted_version
        // 120 and latestVersionCode 121, this gives true until markPrompted stores 121.
        return !noDisturb && (prefs == null || prefs.getInt("prompted_version", -1) != latestVersionCode);
    }

    public void markPrompted() {
        if (prefs != null) {
            prefs.edit().putInt("prompted_version", latestVersionCode).apply();
        }
    }

    /**
     * True unless the latest version's package is already downloaded and checked.
     */
    public boolean needsDownload() {
        // Example: with downloadedVersionCode 121, latest version 121 and the file at localUri
        // still present, this gives false; a deleted file or a newer latest version gives true.
        return !(downloadedVersionCode == latestVersionCode && localUri != null
                && new File(Uri.parse(localUri).getPath()).exists());
    }

    /**
     * Any earlier update download is dropped first. silent: started in the background.
     */
    public void startDownload(boolean silent) {
        GameDownloadManager.getInstance().cancelAppUpdate(this);
        // silent is set before startAppUpdate, so the new task sees it from its first update.
        this.silent = silent;
        GameDownloadManager.getInstance().startAppUpdate(this);
    }

    public void cancelAppUpdate() {
        GameDownloadManager manager = GameDownloadManager.getInstance();
        // With no running task, nothing is reported or cancelled.
        if (manager.appUpdateTask != null) {
            manager.reportAppUpdateStatus(this);
            manager.cancelAppUpdate(this);
        }
    }

    /**
     * The latest version changed: the download of the older one is dropped, and with start the
     * new one is downloaded.
     */
    public void updateDownloadState(boolean start) {
        cancelAppUpdate();
        if (start) {
            startDownload(false);
        }
    }

    public void installUpdate() {
        if (localUri == null || context == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(localUri), "application/vnd.android.package-archive");
        // The kept context is the application context, which needs NEW_TASK to start an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Forgets the update download.
     */
    public void reset() {
        downloadId = -1;
        localUri = null;
        downloadedVersionCode = -1;
        uuid = null;
        silent = false;
        status.setDownloadBytesSoFar(0, false);
        status.setDownloadPercent(0, false);
        status.setDownloadStatus(0, true);
        save();
    }

    /**
     * Keeps the download id and file of the running update download.
     */
    public void setDownload(long downloadId, String localUri) {
        boolean changed = this.downloadId != downloadId;
        this.downloadId = downloadId;
        // A null localUri keeps the file already stored rather than clearing it.
        if (localUri != null && !localUri.equals(this.localUri)) {
            this.localUri = localUri;
            changed = true;
        }
        if (changed) {
            save();
        }
    }

    /**
     * The package passed its check: it is kept as the latest version's, and installed at once
     * when the progress popup waits for it.
     */
    public void onDownloaded() {
        // Stored before the UI step, so the package counts as downloaded even when no popup is
        // waiting.
        downloadedVersionCode = latestVersionCode;
        save();
        final PopupActivity activity = progressActivity;
        if (activity != null) {
            // Posted to the popup's UI thread because the work touches its views and starts an
            // activity.
            activity.runOnUiThread(() -> {
                activity.dismissProgress();
                installUpdate();
                activity.finish();
            });
        }
    }

    private void save() {
        if (prefs != null) {
            // apply writes in the background; the in-memory fields are already current.
            prefs.edit().putLong("download_id", downloadId)
                    .putString("local_uri", localUri)
                    .putInt("downloaded_version", downloadedVersionCode)
                    .apply();
        }
    }
}
