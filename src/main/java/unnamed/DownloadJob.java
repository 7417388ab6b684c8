/*
 * Drives one download through a list of candidate URLs, either as a DownloadProvider request or,
 * for URLs starting with "file", as a local DownloadTask copy. It turns the polled backend state
 * into status, speed and error fields for a listener. The caller runs startDownload, then calls
 * refresh followed by onStatusChanged again and again. A failure may restart the same URL or move
 * to the next, and a transfer reporting 8 passes through an optional gate before becoming 64.
 * taskId picks the backend in every call, and pendingStatus carries the gate's verdict from its IO
 * thread into the next refresh.
 */
package unnamed;

import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class DownloadJob {
    public int type;
    public String fileName;
    public DownloadProvider manager;
    /**
     * Current status as this job sees it: 16 carries errorCode and errorInfo, 2 drives speed
     * sampling, and 32 and 64 are set by onStatusChanged after a transfer reports 8.
     */
    public int status;
    /**
     * Status at the end of the last onStatusChanged; comparing against it makes each listener
     * callback fire once per transition.
     */
    public int lastStatus;
    private int visibility = 0;

    /**
     * Starts allowed per URL before shouldRetry and advanceUrl move on; with 0 or 1, each URL is
     * started once.
     */
    public int retryLimit = 0;
    /**
     * Values of 0 or below disable the size check in refresh; a positive value turns any differing
     * reported total into a 2001 failure.
     */
    public long expectedSize = -1;
    public List<String> urls = new ArrayList<String>();
    public String destDir = null;
    public boolean roamingAllowed = false;
    /**
     * Index into urls of the URL in use; -1 for a job attached to an existing provider task, which
     * advanceUrl turns into 0 on the first retry.
     */
    private int urlIndex = 0;
    public int retryCount = 0;
    /**
     * -1 means nothing running, -2 a local DownloadTask copy, and a positive value an id in the
     * provider; pause, resume, cancel and refresh all branch on it.
     */
    public long taskId = -1;

    private DownloadGate gate;
    private DownloadListener listener;
    public long lastBytes = -1;
    public String currentUrl = null;
    public String localUri = null;

    /**
     * Instant rate from the latest sample; getSpeed instead averages bytesSinceSample over
     * elapsedMs.
     */
    public float speed = 0;
    public long bytesSinceSample = 0;
    public long elapsedMs = 0;
    /**
     * Wall-clock start of the current sample window; it is 0 when not running, so the next running
     * refresh only opens a window.
     */
    public long sampleStart = 0;
    public long lastDownloaded = 0;
    /**
     * Set by refresh when status, byte count or total changed, and cleared at the start of each
     * refresh that gets a result.
     */
    public boolean changed = false;
    public int errorCode = -1;
    public int reasonCode = 0;
    public String errorInfo = null;
    public int attempts = 0;
    public DownloadTask downloader;
    /**
     * Reused for every poll so refresh allocates no result object; reset clears it each time.
     */
    private QueryResult queryCache = new QueryResult();
    /**
     * Status decided by the gate callback on the IO thread, 0 when there is none; the next refresh
     * applies it and clears it.
     */
    private int pendingStatus = 0;

    /**
     * A positive id attaches to an existing provider task; otherwise taskId stays -1 until
     * startDownload.
     */
    public DownloadJob(DownloadProvider provider, long id) {
        this.manager = provider;
        if (id > 0) {
            this.taskId = id;
            this.urlIndex = -1;
        }
    }

    /**
     * Clears per-attempt progress and error state but leaves urls, urlIndex, retryCount, attempts
     * and configuration alone, so retries keep counting across attempts.
     */
    private void resetState() {
        if (downloader != null) {
            downloader = null;
        }
        taskId = -1;
        lastBytes = -1;
        currentUrl = null;
        lastStatus = -1;
        status = -1;
        speed = 0;
        bytesSinceSample = 0;
        elapsedMs = 0;
        sampleStart = 0;
        lastDownloaded = 0;
        changed = false;
        errorCode = -1;
        errorInfo = null;
        pendingStatus = 0;
        reasonCode = 0;
    }

    public boolean isLocalFile() {
        return currentUrl != null && currentUrl.startsWith("file");
    }

    public float getSpeed() {
        // Average over all samples: 5000 bytes in 2500 ms gives 2000 bytes per second. With
        // elapsedMs 0 the division gives NaN or infinity, which is mapped to 0.
        float result = 1000.0f * bytesSinceSample / elapsedMs;
        if (Float.isInfinite(result) || Float.isNaN(result)) {
            result = 0;
        }
        return result;
    }

    /**
     * Polls the backend chosen by taskId into queryCache and copies the URL and error details. It
     * folds a size mismatch into a 2001 failure, decides whether the polled status may replace the
     * current one, and updates the speed samples and the changed flag. A null poll result leaves
     * every field as it was.
     */
    public void refresh() {
        if (taskId == -1) {
            return;
        }
        QueryResult ret = null;
        if (taskId == -2) {
            ret = snapshotDownloader(queryCache);
        } else {
            ret = queryStatus(queryCache);
        }
        if (ret == null) {
            return;
        }
        this.changed = false;
        currentUrl = ret.url;
        localUri = ret.localUri;

        // A size mismatch counts only when both sizes are known: expected 1000 and reported 1200
        // turn a non-failed result into status 16 with code 2001.
        if (ret.status == 16) {
            errorCode = ret.errorReason;
            errorInfo = ret.errorInfo;
        } else if (expectedSize > 0 && ret.totalSize > 0 && ret.totalSize != expectedSize) {
            ret.status = 16;
            errorCode = 2001;
            errorInfo = String.format("target size = %d, actual size = %d",
                    expectedSize, ret.totalSize);
        }
        if (ret.status == 4) {
            reasonCode = ret.pauseReason;
        }

        // 32、64 与失败状态由本对象自行维护，不被查询结果覆盖
        boolean skipStatusUpdate = status == 32
                || status == 64
                || status == 16
                || ret.status == status;
        // While status is held, the only way it moves is pendingStatus; this is how the gate's 64
        // or 16 reaches status on the first refresh after the gate answers.
        if (skipStatusUpdate) {
            if (pendingStatus != 0) {
                status = pendingStatus;
                pendingStatus = 0;
            }
        } else {
            status = ret.status;
        }

        if (status != lastStatus) {
            changed = true;
        }

        // The first running poll only opens a window; later polls close it when bytes moved or
        // more than 2000 ms passed. For example, 40960 bytes in 500 ms gives a speed of 81920
        // bytes per second.
        if (status == 2) {
            long now = System.currentTimeMillis();
            if (sampleStart > 0) {
                if (ret.bytesSoFar != lastDownloaded || now - sampleStart > 2000) {
                    speed = 1000.0f * (ret.bytesSoFar - lastDownloaded) / (now - sampleStart);
                    bytesSinceSample += (ret.bytesSoFar - lastDownloaded);
                    elapsedMs += (now - sampleStart);
                    sampleStart = now;
                }
            } else {
                sampleStart = now;
            }
        } else {
            // Leaving state 2 drops the window, so time spent paused or queued is not added to
            // elapsedMs.
            sampleStart = 0;
        }
        if (ret.bytesSoFar != lastDownloaded) {
            changed = true;
            lastDownloaded = ret.bytesSoFar;
        }
        if (ret.totalSize != lastBytes) {
            changed = true;
            lastBytes = ret.totalSize;
        }
    }

    /**
     * Reacts to the status left by refresh and then records it in lastStatus, so it should follow
     * each refresh.
     */
    public void onStatusChanged() {
        switch (status) {
            case 16:
                if (listener != null && lastStatus != 16) {
                    listener.onQueued(this);
                }
                // advanceUrl must run before cancel, because cancel's resetState sets errorCode
                // back to -1 and advanceUrl decides from it. refresh and the recursive call then
                // handle a start that failed at once, such as a 2002, which moves on URL by URL
                // until urls run out.
                if (shouldRetry()) {
                    advanceUrl();
                    cancel();
                    startDownload();
                    refresh();
                    onStatusChanged();
                }
                break;
            case 8:
                // 32: 等待 gate 校验；64: 完成
                status = 32;
                if (gate == null) {
                    status = 64;
                    // With no gate the item is done at once; the 64 case below would not see a
                    // change of status and never tell the listener.
                    if (listener != null) {
                        listener.onFinished(this);
                    }
                }
                else {
                    pendingStatus = 0;
                    status = 32;
                    // gate.accept runs on an IO scheduler thread. Its verdict lands in
                    // pendingStatus as 64 to finish, or as 16 with code 2004, which shouldRetry
                    // treats as retryable on the next URL; the next refresh applies it.
                    Observable.create(new Observable.OnSubscribe<Boolean>() {
                        @Override
                        public void call(Subscriber<? super Boolean> subscriber) {
                            subscriber.onStart();
                            subscriber.onNext(gate.accept(DownloadJob.this));
                            subscriber.onCompleted();
                        }
                    }).subscribeOn(Schedulers.io()).subscribe(new Action1<Boolean>() {
                        @Override
                        public void call(Boolean aBoolean) {
                            if (aBoolean) {
                                pendingStatus = 64;
                            }
                            else {
                                pendingStatus = 16;
                                errorCode = 2004;
                            }
                        }
                    });
                }
                break;
            case 64:
                // The lastStatus guard makes onFinished fire once, when status first becomes 64
                // through the gate path.
                if (lastStatus != status && listener != null) {
                    listener.onFinished(this);
                }
                break;
            default:
                break;
        }
        lastStatus = status;
    }

    /**
     * Uses the same condition as shouldRetry. It moves to the next URL and restarts the per-URL
     * count when this URL has used its starts, the error was 2002, 2004 or above 3000, or no URL
     * was chosen yet.
     */
    private void advanceUrl() {
        if (retryCount >= this.retryLimit ||
                errorCode == 2002 ||
                errorCode == 2004 ||
                urlIndex == -1 ||
                errorCode > 3000) {
            retryCount = 0;
            urlIndex++;
        }
    }

    /**
     * Decides using the index advanceUrl would produce, and returns false once that index passes
     * the end of urls. Example with two URLs, retryLimit 2 and urlIndex 0: the first failure has
     * retryCount 1, so it stays on URL 0 and retries on, say, a 503. The second has retryCount 2
     * and moves to URL 1.
     */
    public boolean shouldRetry() {
        int nextUrlIndex = urlIndex;
        if (retryCount >= this.retryLimit ||
                errorCode == 2002 ||
                errorCode == 2004 ||
                urlIndex == -1 ||
                errorCode > 3000) {
            nextUrlIndex++;
        }
        if (nextUrlIndex >= urls.size()) {
            return false;
        }
        boolean shouldRetry = false;
        shouldRetry |= errorCode == 1004;
        shouldRetry |= errorCode == 1002;
        shouldRetry |= errorCode == 1005;
        shouldRetry |= 400 <= errorCode && errorCode < 488;
        shouldRetry |= 500 <= errorCode && errorCode < 600;
        shouldRetry |= errorCode == 2001;
        shouldRetry |= errorCode == 2002;
        shouldRetry |= errorCode == 2004;
        // Codes above 3000 come from the local copy; 3006, insufficient space, is not retried.
        shouldRetry |= errorCode > 3000 && errorCode != 3006;
        return shouldRetry;
    }

    /**
     * Routes to the local copy or the provider by taskId; provider exceptions are swallowed.
     */
    public void pause() {
        if (taskId == -2) {
            if (downloader != null) {
                downloader.pause();
            }
        } else {
            if (manager != null) {
                try {
                    manager.pause(taskId);
                } catch (Exception e) {
                }
            }
        }
    }

    public void resume() {
        if (taskId == -2) {
            if (downloader != null) {
                downloader.resume();
            }
        } else {
            if (manager != null) {
                try {
                    manager.resume(taskId);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Stops and removes the current attempt and always resets state, so taskId becomes -1 and
     * refresh stops polling until the next startDownload.
     */
    public void cancel() {
        if (taskId == -2) {
            if (downloader != null) {
                downloader.cancel();
                downloader = null;
            }
        } else {
            if (manager != null) {
                try {
                    manager.remove(new long[]{taskId});
                } catch (Exception ex) {
                }
            }
        }
        resetState();
    }

    /**
     * Starts the URL at urlIndex, which must be a valid index or urls.get throws. It counts the
     * attempt, then builds a local copy for file URLs (taskId -2) or enqueues a provider request.
     * A parse or enqueue failure sets status 16 with code 2002 instead of throwing.
     */
    public void startDownload() {
        resetState();
        attempts++;
        this.retryCount++;
        currentUrl = urls.get(urlIndex);
        Logger.debug("startDownload " + currentUrl);
        if (listener != null) {
            listener.onStarted(this);
        }
        if (currentUrl != null && currentUrl.startsWith("file")) {
            downloader = new DownloadTask();
            downloader.setExpectedSize(expectedSize)
                    .setSourceUri(currentUrl)
                    .setDestinationPath(destDir)
                    .setUseExactPath(false);
            taskId = -2;
            downloader.start();
        }
        else {
            DownloadProvider.Request request = null;
            try {
                request = new DownloadProvider.Request(Uri.parse(currentUrl));
            } catch (Throwable t) {
            }
            if (request == null) {
                status = 16;
                errorCode = 2002;
                changed = true;
                if (currentUrl == null) {
                    errorInfo = "create request failed, url: " + "NULL";
                } else {
                    errorInfo = "create request failed, url: " + currentUrl;
                }
            } else {
                // Metered networks are never allowed; roaming and visibility follow the job's
                // fields.
                request.setDestinationUri(buildDestUri());
                request.setVisibility(visibility);
                request.setRoamingAllowed(roamingAllowed);
                request.setAllowedOverMetered(false);
                try {
                    taskId = manager.enqueue(request);
                } catch (Exception e) {
                    status = 16;
                    errorCode = 2002;
                    changed = true;
                    errorInfo = "enqueue failed, url: " + currentUrl;
                }
            }
        }
    }

    public DownloadJob setExpectedSize(long size) {
        this.expectedSize = size;
        return this;
    }

    public DownloadJob addUrl(String url) {
        this.urls.add(url);
        return this;
    }

    public DownloadJob setDestDir(String dir) {
        this.destDir = dir;
        return this;
    }

    public DownloadJob setFileName(String fileName) {
        this.fileName = fileName;
        return this;
    }

    public DownloadJob setType(int type) {
        this.type = type;
        return this;
    }

    /**
     * Null is ignored, so a listener once set cannot be cleared through this method.
     */
    public DownloadJob setListener(DownloadListener listener) {
        if (listener != null) {
            this.listener = listener;
        }
        return this;
    }

    public DownloadJob setGate(DownloadGate gate) {
        this.gate = gate;
        return this;
    }

    /**
     * A task already in the provider gets the new visibility at once; otherwise the value is used
     * at the next enqueue.
     */
    public DownloadJob setVisibility(int visibility) {
        if (this.visibility != visibility) {
            this.visibility = visibility;
            if (taskId > 0) {
                manager.setVisibility(taskId, visibility);
            }
        }
        return this;
    }

    public int getVisibility() {
        return this.visibility;
    }

    /**
     * An empty destDir uses the app download path, a destDir without a trailing slash is used as
     * the exact file, and one ending in a slash is a directory. Inside a directory, an empty
     * fileName yields the directory URI itself; otherwise the first free name is used.
     */
    private Uri buildDestUri() {
        String dirPath;
        if (CommonUtils.isEmpty(destDir)) {
            dirPath = AppSettings.getInstance().getDownloadPath();
        } else if (!destDir.endsWith("/")) {
            File file = new File(destDir);
            return Uri.fromFile(file);
        } else {
            dirPath = destDir;
        }
        CommonUtils.ensureDirectory(dirPath);
        if (CommonUtils.isEmpty(fileName)) {
            return Uri.withAppendedPath(Uri.fromFile(new File(dirPath)), "/");
        }
        else {
            return findAvailableUri(dirPath, fileName);
        }
    }

    /**
     * Tries fileName, then 1-fileName, 2-fileName and so on. With report.pdf and 1-report.pdf
     * present it returns 2-report.pdf; after 999999 taken names it falls back to the directory
     * URI.
     */
    private Uri findAvailableUri(String dirPath, String fileName) {
        for (int i = 0; i < 999999; i++) {
            String prefix = (i == 0) ? "" : String.valueOf(i) + "-";
            File file = new File(dirPath + prefix + fileName);
            if (!file.exists()) {
                return Uri.fromFile(file);
            }
        }
        return Uri.withAppendedPath(Uri.fromFile(new File(dirPath)), "/");
    }

    /**
     * Reads one provider row for taskId into result, taking the reason fields only for status 16
     * or 4. Any exception, including an empty or null cursor, yields null, which refresh treats as
     * no news.
     */
    QueryResult queryStatus(QueryResult result) {
        if (result == null) {
            result = new QueryResult();
        }
        result.reset();
        DownloadProvider.Query query = new DownloadProvider.Query();
        query.setFilterById(taskId);

        Cursor cursor = manager.query(query);
        try {
            cursor.moveToFirst();
            // getLong keeps sizes above 2^31-1 intact.
            result.bytesSoFar = (cursor.getLong(cursor
                    .getColumnIndexOrThrow("bytes_so_far")));
            result.totalSize = (cursor.getLong(cursor
                    .getColumnIndexOrThrow("total_size")));
            result.localUri = cursor.getString(cursor.getColumnIndexOrThrow("local_uri"));
            result.url = cursor.getString(cursor.getColumnIndexOrThrow("uri"));
            result.status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
            if (result.status == 16) {
                result.errorReason = cursor.getInt(cursor.getColumnIndexOrThrow("reason"));
                result.errorInfo = cursor.getString(cursor.getColumnIndexOrThrow("error_info"));
            }
            else if (result.status == 4) {
                result.pauseReason = cursor.getInt(cursor.getColumnIndexOrThrow("reason"));
            }
            return result;
        } catch (Exception ex) {
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Maps the local copy's state into the same shape as a provider row, or returns null when no
     * copy exists.
     */
    private QueryResult snapshotDownloader(QueryResult result) {
        if (downloader == null) {
            return null;
        }
        else {
            if (result == null) {
                result = new QueryResult();
            }
            result.reset();
            DownloadTask.DownloadState state = downloader.getState();
            result.url = downloader.getSourceUri();
            result.status = passThrough(state.state);
            result.localUri = state.localUri;
            result.bytesSoFar = state.downloadedBytes;
            result.totalSize = state.totalBytes;
            result.errorReason = state.errorCode;
            result.errorInfo = state.errorMessage;
            return result;
        }
    }

    // 本地复制任务的状态值直接沿用
    public static int passThrough(int state) {
        return state;
    }

    /**
     * onQueued is called when status first becomes 16, onStarted at every startDownload, and
     * onFinished when status reaches 64.
     */
    public interface DownloadListener {
        void onQueued(DownloadJob job);
        void onStarted(DownloadJob job);
        void onFinished(DownloadJob job);
    }

    /**
     * Final check after a transfer reports 8, run on an IO thread; true completes the job and
     * false fails it with code 2004.
     */
    public interface DownloadGate {
        boolean accept(DownloadJob job);
    }

    /**
     * Mutable poll result shared by refresh, queryStatus and snapshotDownloader.
     */
    static class QueryResult {
        String url;
        String localUri;
        long bytesSoFar;
        long totalSize;
        int status;
        int errorReason;
        String errorInfo;
        int pauseReason;

        private QueryResult() {
        }

        /**
         * Zeros every field so a reused instance carries nothing, such as an old errorReason, over
         * from the previous poll.
         */
        public void reset() {
            url = null;
            localUri = null;
            bytesSoFar = 0;
            totalSize = 0;
            errorReason = 0;
            errorInfo = null;
            status = 0;
            pauseReason = 0;
        }
    }
}
