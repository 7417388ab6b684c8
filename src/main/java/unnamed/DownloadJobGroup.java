/*
 * Aggregates several DownloadJob items into one task and derives a single state from theirs. The
 * control methods act on every item and then call update. update polls each started item, sums the
 * running speeds, pauses the rest after a permanent failure, starts the next item in sequential
 * mode, recomputes state and notifies the source. Methods that walk the items synchronize on the
 * group.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of DownloadJob items downloaded as one task (a game's apk, data and expansion files, or
 * the app update). Each refresh polls the items, lets them retry or pass their gate, and reports
 * the whole to the source. state uses the game download codes: 0 not started, 1 downloading,
 * 2 paused, 3 waiting, 4 all files received (checking), 5 failed, 7 finished.
 */
public class DownloadJobGroup {

    /**
     * Told after every refresh of the task.
     */
    public interface Source {
        void onUpdate(DownloadJobGroup task);
    }

    public final DownloadProvider provider;
    public final Source source;
    public final List<DownloadJob> items = new ArrayList<>();
    public int state = 0;
    public boolean stopped = false;
    /**
     * Highest summed speed of the running items seen so far, bytes per second.
     */
    public long maxSpeed = 0;

    /**
     * Defaults: all items at once, the rest paused after a permanent failure, and a retry limit of
     * 0 for newly added items.
     */
    private boolean sequential = false;
    private boolean stopOnFailure = true;
    private int maxRetries = 0;

    public DownloadJobGroup(DownloadProvider provider, Source source) {
        this.provider = provider;
        this.source = source;
    }

    public synchronized DownloadJobGroup addItem(DownloadJob item) {
        // The item takes the current limit when added, so setMaxRetries without apply only affects
        // items added later.
        item.retryLimit = maxRetries;
        items.add(item);
        return this;
    }

    /**
     * Items start one after another when true, all at once when false. apply re-evaluates the
     * running task at once.
     */
    public void setSequential(boolean sequential, boolean apply) {
        this.sequential = sequential;
        if (apply) {
            update(true, true);
        }
    }

    /**
     * When true, an item that failed for good pauses the other items of the task.
     */
    public void setStopOnFailure(boolean stopOnFailure, boolean apply) {
        this.stopOnFailure = stopOnFailure;
        if (apply) {
            update(true, true);
        }
    }

    /**
     * Attempts per URL for each item; apply also changes the items already added.
     */
    public synchronized void setMaxRetries(int maxRetries, boolean apply) {
        this.maxRetries = maxRetries;
        if (apply) {
            for (DownloadJob item : items) {
                item.retryLimit = maxRetries;
            }
        }
    }

    public synchronized void start() {
        stopped = false;
        for (DownloadJob item : items) {
            item.startDownload();
            // In sequential mode only the first item starts here; update starts each later one
            // once nothing is busy.
            if (sequential) {
                break;
            }
        }
        update(true, true);
    }

    /**
     * Cancels every item: their downloads and files are removed.
     */
    public synchronized void stop() {
        for (DownloadJob item : items) {
            item.cancel();
        }
        // stop does not call update, so state is set to 0 directly and the source is not told.
        state = 0;
    }

    public synchronized void pause() {
        for (DownloadJob item : items) {
            item.pause();
        }
        update(true, true);
    }

    /**
     * Resumes paused items; an item never started starts now.
     */
    public synchronized void resume() {
        stopped = false;
        for (DownloadJob item : items) {
            // An unstarted item with no URLs is left alone; in sequential mode an unstarted item
            // starts only when no started item is still busy, and the others wait for update.
            if (!started(item) && !item.urls.isEmpty()) {
                if (sequential && isBusy()) {
                    continue;
                }
                item.startDownload();
            } else {
                item.resume();
            }
        }
        update(true, true);
    }

    public void refreshState() {
        update(true, true);
    }

    /**
     * refreshItems polls the items (retries, gates, next sequential item) and recomputes state;
     * notify tells the source.
     */
    public synchronized void update(boolean refreshItems, boolean notify) {
        if (refreshItems) {
            float speed = 0;
            boolean failed = false;
            for (DownloadJob item : items) {
                if (!started(item)) {
                    continue;
                }
                item.refresh();
                item.onStatusChanged();
                if (item.status == 2) {
                    speed += item.speed;
                }
                // Status 16 counts as a permanent failure only when the item will not retry; a
                // retrying item keeps the task going.
                if (item.status == 16 && !item.shouldRetry()) {
                    failed = true;
                }
            }
            // maxSpeed only grows; e.g. running items at 300 and 200 bytes per second give 500,
            // and a later sum of 400 leaves it at 500.
            if (speed > maxSpeed) {
                maxSpeed = (long) speed;
            }
            // Only pending (1) or running (2) items are paused; finished and already paused items
            // stay as they are.
            if (failed && stopOnFailure) {
                for (DownloadJob item : items) {
                    if (item.status == 1 || item.status == 2) {
                        item.pause();
                    }
                }
            }
            // Starts at most one new item, the first unstarted one with URLs in list order, and
            // only when no started item is still busy.
            if (sequential && !failed && !isBusy()) {
                for (DownloadJob item : items) {
                    if (!started(item) && !item.urls.isEmpty()) {
                        item.startDownload();
                        break;
                    }
                }
            }
            state = computeState();
        }
        if (notify && source != null) {
            source.onUpdate(this);
        }
    }

    /**
     * An item has started once it was given a download (now or before a restart) or tried one.
     */
    private static boolean started(DownloadJob item) {
        return item.taskId != -1 || item.attempts > 0;
    }

    /**
     * A started item is busy unless finished (64) or permanently failed, so a paused item still
     * counts and holds back the next sequential item.
     */
    private boolean isBusy() {
        for (DownloadJob item : items) {
            if (started(item) && item.status != 64 && !(item.status == 16 && !item.shouldRetry())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Priority: all finished 7, none started 0, any permanent failure 5, any running 1, any paused
     * 2, any pending or unstarted with URLs 3, otherwise 4. E.g. one finished item beside one
     * paused item gives 2.
     */
    private int computeState() {
        if (items.isEmpty()) {
            return 0;
        }
        boolean allDone = true;
        boolean anyStarted = false;
        boolean failed = false;
        boolean running = false;
        boolean paused = false;
        boolean pending = false;
        for (DownloadJob item : items) {
            if (started(item)) {
                anyStarted = true;
            }
            if (item.status != 64) {
                allDone = false;
            }
            switch (item.status) {
                case 16:
                    if (!item.shouldRetry()) {
                        failed = true;
                    }
                    break;
                case 2:
                    running = true;
                    break;
                case 4:
                    paused = true;
                    break;
                case 1:
                    pending = true;
                    break;
                default:
                    break;
            }
            if (!started(item) && !item.urls.isEmpty()) {
                pending = true;
            }
        }
        if (allDone) {
            return 7;
        }
        if (!anyStarted) {
            return 0;
        }
        if (failed) {
            return 5;
        }
        if (running) {
            return 1;
        }
        if (paused) {
            return 2;
        }
        if (pending) {
            return 3;
        }
        // Reached when not all items are finished and none is running, paused or waiting, e.g. a
        // finished item beside a started item that failed but will retry.
        return 4;
    }

    /**
     * Average speed of the items over their sampled time, bytes per second, summed.
     */
    public synchronized float getAverageSpeed() {
        float speed = 0;
        for (DownloadJob item : items) {
            speed += item.getSpeed();
        }
        return speed;
    }

    /**
     * Summed progress of the items, in the form DataStatus.updateDownloadStatus reads:
     * maxSpeed the expected bytes, elapsedMillis the bytes the server reported, totalBytes the
     * bytes received, speedSamples the item states (done items count as 8).
     */
    public synchronized GameDownloadManager.NetworkSpeedRecord getProgress() {
        // NetworkSpeedRecord is an inner class, so it is created through the manager's instance.
        GameDownloadManager.NetworkSpeedRecord record = GameDownloadManager.getInstance().new NetworkSpeedRecord();
        record.speedSamples = new ArrayList<>();
        for (DownloadJob item : items) {
            // Unknown or negative sizes count as 0, and an item whose server reported no size
            // counts its expected size instead.
            long expected = item.expectedSize > 0 ? item.expectedSize : 0;
            long reported = item.lastBytes > 0 ? item.lastBytes : expected;
            record.maxSpeed += expected;
            record.elapsedMillis += reported;
            // Items with status 64 or 32 count their full reported size, the others the bytes
            // received so far; e.g. expected 1000, reported 0 and finished gives 1000.
            record.totalBytes += item.status == 64 || item.status == 32 ? reported : item.lastDownloaded;
            int status = item.status;
            // Maps item statuses to the codes the reader expects: 32 and 64 become 8, a retrying
            // failure shows as 1, and unstarted items or status -1 show as 1.
            if (status == 32 || status == 64) {
                status = 8;
            } else if (status == 16) {
                status = item.shouldRetry() ? 1 : 16;
            } else if (!started(item) || status == -1) {
                status = 1;
            }
            record.speedSamples.add(status);
        }
        return record;
    }
}
