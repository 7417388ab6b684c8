/*
 * Listens to the app update's download job and turns each job event into an app update report,
 * sent to GameDownloadManager or EventTracker. Each report uses the singleton AppUpdateInfo and
 * the job's current URL.
 */
package unnamed;

/**
 * Reports the events of the app update download: start, each failure, and the file received.
 */
public class AppUpdateListener implements DownloadJob.DownloadListener {

    @Override
    public void onStarted(DownloadJob job) {
        GameDownloadManager.getInstance().reportAppUpdateStart(AppUpdateInfo.getInstance(), job.currentUrl);
    }

    @Override
    public void onQueued(DownloadJob job) {
        // The last argument is true when the job will not retry, which marks the error as final.
        EventTracker.getInstance().trackResourceUpdateError(GameDownloadManager.getInstance()
                .buildAppUpdateErrorStats(AppUpdateInfo.getInstance(), job.currentUrl, job.errorCode,
                        job.errorInfo, !job.shouldRetry()));
    }

    @Override
    public void onFinished(DownloadJob job) {
        GameDownloadManager.getInstance().reportAppUpdateEnd(AppUpdateInfo.getInstance(), job.currentUrl);
    }
}
