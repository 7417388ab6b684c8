/*
 * Implements DownloadJob.DownloadListener for one game, turning each job event into calls on the
 * GameDownloadManager singleton and on EventTracker. Through fileType, job types 1, 2, 4 and 8 map
 * to the apk, the data file and the two expansion files. cdnUrl picks the matching CDN address
 * from the game's download pack.
 */
package unnamed;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.netease.bluebox.data.Game;
import com.netease.bluebox.data.GamePack;

import java.util.Map;

/**
 * Reports the events of a game's download items: each start, each failure (with the message
 * shown while it is retried) and each file received, with the speed of its source.
 */
public class TaskListener implements DownloadJob.DownloadListener {
    private final Game game;

    public TaskListener(Game game) {
        this.game = game;
    }

    @Override
    public void onStarted(DownloadJob job) {
        // Starting a type 2 item, the data item per fileType, also calls the game's
        // startDataPackageDownload.
        if (job.type == 2) {
            game.startDataPackageDownload();
        }
        GameDownloadManager.getInstance().reportDownloadStart(game, fileType(job.type), job.currentUrl);
    }

    /**
     * Called when a failure is first seen; the item retries afterwards while it can.
     */
    @Override
    public void onQueued(DownloadJob job) {
        final GameDownloadManager manager = GameDownloadManager.getInstance();
        // A failure is final once the job will not retry, and the tracked stats carry that flag.
        boolean isFinal = !job.shouldRetry();
        Map<String, Object> stats = manager.buildDownloadErrorStats(game, job.currentUrl, job.errorCode, job.errorInfo, isFinal);
        EventTracker.getInstance().trackResourceDownloadError(stats);
        // The messages tell of a retry, except the one for no space, which is not retried. They
        // go out on the main thread: this runs under the task's lock, and notifyDownloadError
        // takes the manager's, which the refresh timer holds while it waits for the task.
        if (!isFinal || job.errorCode == 1006) {
            // Internal means the download path is not under external storage; this is worked out
            // here, before posting.
            final boolean isInternal = !AppSettings.getInstance().getDownloadPath()
                    .startsWith(Environment.getExternalStorageDirectory().getAbsolutePath());
            // Copied before posting because the lambda runs later on the main thread, and by then
            // the job may have moved on.
            final int errorCode = job.errorCode;
            new Handler(Looper.getMainLooper()).post(() -> manager.notifyDownloadError(game, errorCode, isInternal));
        }
    }

    @Override
    public void onFinished(DownloadJob job) {
        GameDownloadManager manager = GameDownloadManager.getInstance();
        manager.reportDownloadEnd(game, fileType(job.type), job.currentUrl);
        String cdnUrl = cdnUrl(job.type);
        // Source 1 when the file came from the CDN address for its type, else 2; a null current
        // URL or a missing CDN address counts as 2.
        manager.recordSpeed(job, job.currentUrl != null && job.currentUrl.equals(cdnUrl) ? 1 : 2);
    }

    private String cdnUrl(int type) {
        GamePack pack = game.m_downloadPack;
        if (pack == null) {
            return null;
        }
        switch (type) {
            case 1:
                return pack.mApkDownloadUrlCdn;
            case 2:
                return pack.mDataDownloadUrlCdn;
            case 4:
                return pack.expansion_main == null ? null : pack.expansion_main.url_cdn;
            case 8:
                return pack.expansion_patch == null ? null : pack.expansion_patch.url_cdn;
            default:
                return null;
        }
    }

    private static String fileType(int type) {
        switch (type) {
            case 1:
                return "apk";
            case 2:
                return "data";
            case 4:
                return "expansion_main";
            case 8:
                return "expansion_patch";
            default:
                // Unknown types are reported as their number, so 16 becomes "16".
                return String.valueOf(type);
        }
    }
}
