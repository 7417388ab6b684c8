/*
 * Turns each update of the app update task into AppUpdateInfo state and user-facing signals,
 * reading only the first job of the group. Status changes are found by comparing the status before
 * and after this update, so one-time actions run only once.
 */
package unnamed;

import android.content.Intent;

import com.netease.bluebox.activity.PopupActivity;

/**
 * Carries the app update task into AppUpdateInfo: the stored download, the status, the progress
 * shown by PopupActivity and the notification; on the file received it installs (when the
 * progress dialog waits for it) and on a failure for good it opens the retry prompt.
 */
public class AppUpdateSource implements DownloadJobGroup.Source {
    private final long startTime = System.currentTimeMillis();

    @Override
    public void onUpdate(DownloadJobGroup task) {
        if (task.items.isEmpty()) {
            return;
        }
        final AppUpdateInfo aui = AppUpdateInfo.getInstance();
        GameDownloadManager manager = GameDownloadManager.getInstance();
        DownloadJob item = task.items.get(0);
        // A taskId of -2 is stored as -1, the value AppUpdateInfo uses for no download.
        aui.setDownload(item.taskId == -2 ? -1 : item.taskId, item.localUri);

        int oldStatus = aui.status.getDownloadStatus();
        GameDownloadManager.NetworkSpeedRecord record = task.getProgress();
        // State 7 sets the full byte count and 100% directly, while state 0 leaves the status as
        // it was.
        if (task.state == 7) {
            aui.status.setDownloadBytesSoFar(record.totalBytes, false);
            aui.status.setDownloadPercent(100, false);
            aui.status.setDownloadStatus(7, true);
        } else if (task.state != 0) {
            aui.status.updateDownloadStatus(record);
        }
        int status = aui.status.getDownloadStatus();

        final long done = record.totalBytes;
        final long total = Math.max(record.maxSpeed, record.elapsedMillis);
        final int percent = aui.status.getDownloadPercent();
        final PopupActivity activity = aui.progressActivity;
        if (activity != null) {
            activity.runOnUiThread(() -> activity.updateProgress(done, total, percent));
        }

        // The notification is shown on every update while the status is 1, not only on entering
        // it.
        if (status == 1 && !aui.silent) {
            manager.showAppUpdateNotification(startTime);
        }
        // Comparing with oldStatus makes onDownloaded run once, on the update that first reaches
        // 7.
        if (status == 7 && oldStatus != 7) {
            manager.cancelAppUpdateNotification();
            aui.onDownloaded();
        }
        if (status == 5 && oldStatus != 5) {
            manager.cancelAppUpdateNotification();
            if (activity != null) {
                Intent intent = new Intent(activity, PopupActivity.class);
                intent.putExtra("type", 3);
                // SINGLE_TOP reuses the popup when it is already on top instead of stacking
                // another.
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                activity.startActivity(intent);
            }
        }
    }
}
