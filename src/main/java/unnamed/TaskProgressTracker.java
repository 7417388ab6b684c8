/*
 * Implements DownloadJobGroup.Source for one game. Each onUpdate copies item ids and local URIs
 * into the game's stored pack, sums the speed and moves mDataStatus from the task's state and
 * progress. It then saves the pack, refreshes the notification and starts the finish steps, each
 * only when something relevant changed. The old status and percent are taken before updating, so
 * each of these actions depends on a real change.
 */
package unnamed;

import com.netease.bluebox.data.Expansion;
import com.netease.bluebox.data.Game;
import com.netease.bluebox.data.GamePack;

/**
 * Carries a game's download task into the game: the download ids and local files of its items
 * (kept in the stored pack), the status and percent in mDataStatus, the notification, and, once
 * every file is in, the unpack of the data file or the install.
 */
public class TaskProgressTracker implements DownloadJobGroup.Source {
    private final Game game;
    /**
     * Set when the tracker is made and passed with every notification update.
     */
    private final long startTime = System.currentTimeMillis();

    public TaskProgressTracker(Game game) {
        this.game = game;
    }

    /**
     * Download percent of the game, 0-100.
     */
    public int getProgress() {
        return game.mDataStatus.getDownloadPercent();
    }

    @Override
    public void onUpdate(DownloadJobGroup task) {
        GameDownloadManager manager = GameDownloadManager.getInstance();
        // Runs first, so the pack saved below already holds the current ids and paths.
        boolean changed = copyItems(task);

        int oldStatus = game.mDataStatus.getDownloadStatus();
        int oldPercent = game.mDataStatus.getDownloadPercent();
        float speed = 0;
        for (DownloadJob item : task.items) {
            // Only items in status 2 add to the speed; if there are none, the speed is 0.
            if (item.status == 2) {
                speed += item.speed;
            }
        }
        game.downloadSpeed = speed;

        // State 7 forces 100 percent and status 7; state 0 leaves the status as it was, and any
        // other state updates it from the task progress.
        if (task.state == 7) {
            game.mDataStatus.setDownloadPercent(100, false);
            game.mDataStatus.setDownloadStatus(7, true);
        } else if (task.state != 0) {
            game.mDataStatus.updateDownloadStatus(task.getProgress());
        }

        int status = game.mDataStatus.getDownloadStatus();
        // The pack is saved on a status change, or when copyItems changed an id or a path.
        if (status != oldStatus || changed) {
            manager.saveDownloadPack(game);
        }
        // The notification is redrawn only when the status or the percent moved.
        if (status != oldStatus || game.mDataStatus.getDownloadPercent() != oldPercent) {
            manager.updateNotification(game, startTime);
        }
        // Runs once, on entering status 7; later updates that stay in 7 don't repeat it.
        if (status == 7 && oldStatus != 7) {
            onFinished();
        }
    }

    /**
     * The download joins the user's downloads on the server. With a data file, it is unpacked
     * (the install follows the unpack); otherwise the install starts unless the pack says not to.
     */
    private void onFinished() {
        GamePack pack = game.m_downloadPack;
        if (pack == null) {
            // Without a stored pack, nothing is registered, unpacked or installed.
            return;
        }
        GameDataManager.getInstance().addDownload(game.id, pack.mId);
        if ((pack.downloadflag & GamePack.FLAG_DOWNLOAD_DATA) != 0) {
            game.unpackData();
        } else if ((pack.downloadflag & GamePack.FLAG_NO_AUTO_INSTALL) == 0) {
            DownloadManager.getInstance().startInstall(game, null);
        }
    }

    /**
     * Returns whether any stored id or URI changed. A null URI never clears a stored one, types
     * other than 1, 2, 4 and 8 are skipped, and an expansion the pack lacks is left alone. For
     * example, an item of type 4 with taskId -2 sets expansion_main's downloadId to -1.
     */
    private boolean copyItems(DownloadJobGroup task) {
        GamePack pack = game.m_downloadPack;
        if (pack == null) {
            return false;
        }
        boolean changed = false;
        for (DownloadJob item : task.items) {
            // -2 marks a local copy, which has no stored download behind it.
            long id = item.taskId == -2 ? -1 : item.taskId;
            String uri = item.localUri;
            switch (item.type) {
                case 1:
                    if (pack.apkDownloadId != id) {
                        pack.apkDownloadId = id;
                        changed = true;
                    }
                    if (uri != null && !uri.equals(game.apkLocalUri)) {
                        game.apkLocalUri = uri;
                        changed = true;
                    }
                    break;
                case 2:
                    if (pack.dataDownloadId != id) {
                        pack.dataDownloadId = id;
                        changed = true;
                    }
                    if (uri != null && !uri.equals(game.dataLocalUri)) {
                        game.dataLocalUri = uri;
                        changed = true;
                    }
                    break;
                case 4:
                case 8:
                    Expansion ex = item.type == 4 ? pack.expansion_main : pack.expansion_patch;
                    if (ex != null) {
                        if (ex.downloadId != id) {
                            ex.downloadId = id;
                            changed = true;
                        }
                        if (uri != null && !uri.equals(ex.localUri)) {
                            ex.localUri = uri;
                            changed = true;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        return changed;
    }
}
