/*
 * Coordinates game and app-update downloads: it builds grouped download jobs from a game's pack,
 * stores each game's pack as a row in the download_game table, and restores those rows when
 * downloads resume. Running groups sit in a task list that cleanupTasks prunes, and game groups
 * are also indexed by game id for pause, resume, cancel and progress lookups. Each source URL
 * order is chosen from stored per-network speed records, which recordSpeed keeps updated. Per-game
 * progress notifications and one summary notification are driven by three status sets, which
 * updateNotification fills and cleanupTasks collapses into the summary. Analytics maps for starts,
 * ends and errors are built here and handed to EventTracker.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ExecutorSupplier;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.netease.bluebox.AppContext;
import com.netease.bluebox.R;
import com.netease.bluebox.activity.TopActivity;
import com.netease.bluebox.data.Expansion;
import com.netease.bluebox.data.Game;
import com.netease.bluebox.data.GamePack;
import com.netease.bluebox.download.DownloadService;
import com.netease.bluebox.trace.TraceZone;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;
import rx.subjects.Subject;

public class GameDownloadManager {
    // General
    static GameDownloadManager instance = null;
    /**
     * Application context used for content resolution, notifications, system services and image
     * loading throughout the class.
     */
    AppContext appContext = AppContext.getInstance();
    /**
     * Shared by every notify and cancel call; game progress uses id -game.id, the app update uses
     * -99999 and the summary uses -100000.
     */
    private NotificationManagerCompat notificationManager;
    /**
     * Starts at 2, the same value setUseCdn(true) assigns; setUseCdn(false) sets 3.
     */
    private int downloadSource = 2;
    /**
     * Content provider wrapper handed to every DownloadJobGroup and DownloadJob this class
     * creates, so game and app-update jobs go through the same provider.
     */
    DownloadProvider gameProvider = null;

    // Download Task
    List<DownloadJobGroup> downloadTasks = new ArrayList<>();
    /**
     * Maps game id to that game's job group; the app-update group is never put here, so id-based
     * lookups only ever find game downloads.
     */
    HashMap<Integer, DownloadJobGroup> taskById = new HashMap<>();

    /**
     * The single app-update group, kept apart from taskById and replaced whenever startAppUpdate
     * or restoreAppUpdate builds a new one.
     */
    public DownloadJobGroup appUpdateTask = null;
    public DownloadJobGroup currentTask = null;
    /**
     * Serialized so that onNext calls arriving from several download threads are delivered one at
     * a time; each emission carries the whole messages list.
     */
    public Subject<List<String>, List<String>> messageSubject = new SerializedSubject<>(PublishSubject.<List<String>>create());
    /**
     * Newest-first list of user-facing error texts; notifyDownloadError inserts at index 0 and
     * then emits the list.
     */
    public ArrayList<String> messages;

    // CDN or not
    private int speedThresholdCache = -1;
    /**
     * Created empty in the constructor and not read or written anywhere else in this class.
     */
    public HashMap<String, NetworkSpeedRecord> speedRecords;

    // Notification hub
    private Set<Game> pendingGames = new HashSet<>();
    /**
     * Games whose last reported status put them in the finished group; pruneGameSets drops any
     * whose current status has moved on.
     */
    private Set<Game> finishedGames = new HashSet<>();
    /**
     * Failed group for statuses 5 and 8, pruned the same way before the summary is built.
     */
    private Set<Game> failedGames = new HashSet<>();
    /**
     * Set whenever a per-game notification or a status set changes, so updateSummaryNotification
     * only rebuilds the summary when something happened since the last cleanupTasks.
     */
    private boolean notificationDirty = false;


    /**
     * Private so that the only way to get an instance is getInstance.
     */
    private GameDownloadManager() {
        gameProvider = new DownloadProvider(appContext.getContentResolver(), appContext.getPackageName());
        speedRecords = new HashMap<>();
        messages = new ArrayList<>();
        notificationManager = NotificationManagerCompat.from(AppContext.getInstance());
    }

    /**
     * Creates the single instance on first call and returns the same one afterwards; the check and
     * assignment are not synchronized.
     */
    public static GameDownloadManager getInstance() {
        if (instance == null) {
            instance = new GameDownloadManager();
        }
        return instance;
    }

    /**
     * lifecycle
     */
    public void resumeDownloads() {
        // Starts DownloadService before restoring, then reloads game downloads from the database
        // and finally the app update, so restored groups are registered after the service has been
        // asked to run.
        Intent intent = new Intent();
        intent.setClass(AppContext.getInstance(), DownloadService.class);
        AppContext.getInstance().startService(intent);

        restoreDownloads();
        restoreAppUpdate();
    }

    /**
     * task 的生命周期管理
     */
    public void startTask(DownloadJobGroup task) {
        // The group is registered in downloadTasks before it is started, so a cleanupTasks pass
        // that runs meanwhile already sees it; a null task is ignored.
        if (task != null) {
            addTaskToList(task);
            task.start();
        }
    }

    /**
     * Stops the group and then flags it stopped, which makes the next cleanupTasks drop it from
     * downloadTasks; taskById is not touched here.
     */
    public void stopTask(DownloadJobGroup task) {
        if (task != null) {
            task.stop();
            markTaskStopped(task);
        }
    }

    /**
     * Resuming re-registers the group in case cleanupTasks removed it while it was stopped;
     * addTaskToList skips it if it is already listed.
     */
    public void resumeTask(DownloadJobGroup task) {
        if (task != null) {
            addTaskToList(task);
            task.resume();
        }
    }

    /**
     * A fresh download UUID is made first so that the start event, the error stats and the saved
     * row all carry the same id for this attempt.
     */
    public void startDownload(Game game, TraceZone traceZone) {
        game.createDownloadUuid();      //生成UUID

        // track start download event
        switch (DownloadManager.getInstance().getInstallStatus(game)) {
            case 0:
                EventTracker.getInstance().trackDownloadStart(game.id, game.getDownloadUuid(), traceZone);
                break;
            default:
                EventTracker.getInstance().trackUpdateStart(game.id, game.getDownloadUuid(), traceZone);
                break;
        }

        // Without a pack there is nothing to build jobs from, so error 2003 is reported as final
        // and no task, mapping or broadcast is made.
        if (game.m_downloadPack == null) {
            Map<String, Object> stats = buildDownloadErrorStats(game, null, 2003, "no download pack at newDownloadGame", true);
            EventTracker.getInstance().trackResourceDownloadError(stats);
        } else {
            // Download ids are reset on the pack before createDownloadTask reads them into new
            // DownloadJob instances.
            game.m_downloadPack.resetDownloadId();

            DownloadJobGroup task = createDownloadTask(game);

            // Starts the group and then indexes it by game id; createDownloadTask can return null,
            // in which case startTask does nothing and the map entry for this game holds null.
            startTask(task);
            putTask(game, task);

            // Broadcast only after the task is started and indexed, so receivers that query
            // getTask already find it.
            Intent intent = new Intent("download_start");
            AppContext.getInstance().sendBroadcast(intent);
        }
    }

    /**
     * Only a group already indexed in taskById is paused; a null game or an unknown id does
     * nothing.
     */
    public void pauseDownload(Game game) {
        if (game != null) {
            DownloadJobGroup task = getTask(game.id);
            if (task != null) {
                task.pause();
            }
        }
    }

    /**
     * Like pauseDownload, this acts only on an indexed group and, unlike resumeTask, does not
     * re-add it to downloadTasks.
     */
    public void resumeDownload(Game game) {
        if (game != null) {
            DownloadJobGroup task = getTask(game.id);
            if (task != null) {
                task.resume();
            }
        }
    }

    /**
     * Stops the group first, then removes its index entry, files, saved row and notifications, and
     * finally broadcasts download_cancel.
     */
    public void cancelDownload(Game game) {
        if (game != null) {
            stopTask(getTask(game.id));
            removeTask(game);

            if (game.m_downloadPack != null) {
                // Refreshes the package state by package name; when the APK status is 0 the game's
                // OBB folder is deleted as well.
                DownloadManager.getInstance().refreshPackage(game.m_downloadPack.mPackageName);

                if (game.mDataStatus.getAPKStatus() == 0) {
                    DownloadManager.getInstance();
                    FileDeleter.deleteFolder(DownloadManager.getObbPathFor(game.m_downloadPack.mPackageName));
                }
            }

            //delete files
            CommonUtils.deleteFileUri(game.apkLocalUri);
            CommonUtils.deleteFileUri(game.dataLocalUri);

            game.resetDownloadState();

            // Removes the saved row so restoreDownloads will not rebuild this download on the next
            // resume.
            deleteDownloadPack(game.id);

            // Clears the game's progress notification and removes it from all three status sets,
            // marking the summary for rebuild.
            cancelGameNotification(game);

            Intent intent = new Intent("download_cancel");
            AppContext.getInstance().sendBroadcast(intent);
        }
    }

    /**
     * Only one app update runs at a time: any previous group is stopped before a new one is built
     * from aui.
     */
    public void startAppUpdate(final AppUpdateInfo aui) {
        Logger.debug("updateApp");
        if (aui != null) {
            if (appUpdateTask != null) {
                stopTask(appUpdateTask);
            }

            // A new uuid is stored on aui and used with the fixed id -2 in the update-start event.
            aui.uuid = FileNameUtils.generateFileName(-2);
            EventTracker.getInstance().trackUpdateStart(-2, aui.uuid, null);

            appUpdateTask = createAppUpdateTask(aui);

            startTask(appUpdateTask);
        }
    }

    /**
     * Stops and forgets the app-update group, resets aui and removes the -99999 progress
     * notification that showAppUpdateNotification posts.
     */
    public void cancelAppUpdate(AppUpdateInfo aui) {
        if (aui != null) {
            stopTask(appUpdateTask);
            appUpdateTask = null;
            aui.reset();
            notificationManager.cancel(-99999);
        }
    }

    /**
     * Returns the live list itself; callers iterating it should hold this object's monitor, which
     * cleanupTasks uses when it removes entries.
     */
    public List<DownloadJobGroup> getTasks() {
        return downloadTasks;
    }

    /**
     * Synchronized with cleanupTasks so adding never races with removal; the contains check keeps
     * each group listed at most once.
     */
    private synchronized void addTaskToList(DownloadJobGroup task) {
        if (!downloadTasks.contains(task)) {
            downloadTasks.add(task);
        }
    }

    /**
     * Only sets the flag; cleanupTasks does the actual removal under the same monitor.
     */
    private synchronized void markTaskStopped(DownloadJobGroup task) {
        task.stopped = true;
    }

    /**
     * Walks the list under the monitor, dropping null and stopped groups, and dropping the rest
     * whose refreshed state is 7 or 5; the summary notification is rebuilt afterwards and the
     * dirty flag cleared.
     */
    public void cleanupTasks() {
        synchronized (this) {
            Iterator<DownloadJobGroup> iterator = downloadTasks.iterator();

            while (iterator.hasNext()) {
                DownloadJobGroup task = iterator.next();
                if (task == null || task.stopped) {
                    iterator.remove();
                } else {
                    // State is refreshed before the check so removal uses the group's current
                    // state rather than a stale value.
                    task.refreshState();
                    if (task.state == 7 ||
                            task.state == 5) {
                        iterator.remove();
                    }
                }
            }

            // The summary is rebuilt here rather than on each status change, so it reflects
            // everything reported since the previous cleanup pass.
            updateSummaryNotification();
            notificationDirty = false;
        }
    }

    /**
     * load GamePack
     */

    public void loadDownloadPack(Game game) {
        if (game != null) {
            GamePack pack = null;
            int state = 0;

            // query download info from database
            SQLiteDatabase db = GameDataManager.getInstance().getWritableDatabase();
            String sql = "SELECT * FROM download_game WHERE gid = ?";
            String[] selectionArgs = {String.valueOf(game.id)};
            Cursor cursor = null;
            // A failing query is printed and leaves the cursor null, so the game is left
            // unchanged.
            try {
                cursor = db.rawQuery(sql, selectionArgs);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (cursor != null) {
                // With no row, pack stays null and state stays 0, so the game gets a null pack and
                // the later saveDownloadPack call writes nothing.
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    pack = new GamePack();
                    pack.mGid = game.id;
                    game.isPaidGame = cursor.getInt(cursor.getColumnIndex("reserve_int_field1")) == 1;
                    game.setDownloadUuid(cursor.getString(cursor.getColumnIndex("uuid")));
                    pack.mId = cursor.getInt(cursor.getColumnIndex("packid"));
                    pack.mVersionCode = cursor.getInt(cursor.getColumnIndex("version_code"));
                    pack.mVersionName = cursor.getString(cursor.getColumnIndex("version"));
                    pack.mFingerprint = cursor.getString(cursor.getColumnIndex("fingerprint"));
                    pack.mPackageName = cursor.getString(cursor.getColumnIndex("package_name"));

                    pack.mApkDownloadUrl = cursor.getString(cursor.getColumnIndex("apk_url"));
                    pack.mApkDownloadUrlCdn = cursor.getString(cursor.getColumnIndex("apk_url_cdn"));
                    game.apkLocalUri = cursor.getString(cursor.getColumnIndex("apk_local_uri"));
                    game.SetIconURI(cursor.getString(cursor.getColumnIndex("icon")));
                    game.setName(cursor.getString(cursor.getColumnIndex("name")));
                    pack.mApkSize = cursor.getInt(cursor.getColumnIndex("apk_size"));
                    pack.apkDownloadId = cursor.getLong(cursor.getColumnIndex("apk_downloadId"));

                    pack.mDataDownloadUrl = cursor.getString(cursor.getColumnIndex("data_url"));
                    pack.mDataDownloadUrlCdn = cursor.getString(cursor.getColumnIndex("data_url_cdn"));
                    game.dataLocalUri = cursor.getString(cursor.getColumnIndex("data_local_uri"));
                    pack.mDataSize = cursor.getLong(cursor.getColumnIndex("data_size"));
                    pack.dataDownloadId = cursor.getLong(cursor.getColumnIndex("data_downloadId"));

                    // An expansion is only rebuilt when its size column is nonzero, matching
                    // saveDownloadPack, which writes size 0 when the pack has no such expansion.
                    int expansionMainSize = cursor.getInt(cursor.getColumnIndex("expansion_main_size"));
                    if (expansionMainSize != 0) {
                        pack.expansion_main = new Expansion();
                        pack.expansion_main.url = cursor.getString(cursor.getColumnIndex("expansion_main_url"));
                        pack.expansion_main.url_cdn = cursor.getString(cursor.getColumnIndex("expansion_main_url_cdn"));
                        pack.expansion_main.localUri = cursor.getString(cursor.getColumnIndex("expansion_main_local_uri"));
                        pack.expansion_main.size = cursor.getLong(cursor.getColumnIndex("expansion_main_size"));
                        pack.expansion_main.downloadId = cursor.getLong(cursor.getColumnIndex("expansion_main_downloadId"));
                        pack.expansion_main.version = cursor.getInt(cursor.getColumnIndex("expansion_main_version"));
                        pack.expansion_main.md5 = cursor.getString(cursor.getColumnIndex("expansion_main_md5"));
                        pack.expansion_main.name = cursor.getString(cursor.getColumnIndex("expansion_main_name"));
                        // The stored string is split back into a list; saveDownloadPack writes it
                        // with DownloadUtils.joinList.
                        pack.expansion_main.exname = StringHelper.splitToList(cursor.getString(cursor.getColumnIndex("expansion_main_exname")));
                    }

                    int expansionPatchSize = cursor.getInt(cursor.getColumnIndex("expansion_patch_size"));
                    if (expansionPatchSize != 0) {
                        pack.expansion_patch = new Expansion();
                        pack.expansion_patch.url = cursor.getString(cursor.getColumnIndex("expansion_patch_url"));
                        pack.expansion_patch.url_cdn = cursor.getString(cursor.getColumnIndex("expansion_patch_url_cdn"));
                        pack.expansion_patch.localUri = cursor.getString(cursor.getColumnIndex("expansion_patch_local_uri"));
                        pack.expansion_patch.size = cursor.getLong(cursor.getColumnIndex("expansion_patch_size"));
                        pack.expansion_patch.downloadId = cursor.getLong(cursor.getColumnIndex("expansion_patch_downloadId"));
                        pack.expansion_patch.version = cursor.getInt(cursor.getColumnIndex("expansion_patch_version"));
                        pack.expansion_patch.md5 = cursor.getString(cursor.getColumnIndex("expansion_patch_md5"));
                        pack.expansion_patch.name = cursor.getString(cursor.getColumnIndex("expansion_patch_name"));
                        pack.expansion_patch.exname = StringHelper.splitToList(cursor.getString(cursor.getColumnIndex("expansion_patch_exname")));
                    }

                    pack.downloadflag = cursor.getInt(cursor.getColumnIndex("download_flag"));
                    state = cursor.getInt(cursor.getColumnIndex("download_state"));
                }
                cursor.close();

                // The pack is attached before the task is created because createDownloadTask reads
                // game.m_downloadPack.
                game.setDownloadPack(pack);

                // For saved states 7 and 5 no group is built; the stored state is just applied to
                // the game's status.
                if (state != 7 && state != 5) {
                    DownloadJobGroup task = createDownloadTask(game);
                    if (task != null) {
                        // refreshState updates the game status from the jobs, which the next check
                        // reads to decide whether the group is tracked.
                        task.refreshState();
                    }

                    // Groups are registered only when the refreshed status is neither 7 nor 0;
                    // otherwise the group is built but left untracked.
                    if (game.mDataStatus.getDownloadStatus() != 7 && game.mDataStatus.getDownloadStatus() != 0) {
                        addTaskToList(task);
                        putTask(game, task);
                    }

                    // Writes the row back so the state and download ids refreshed above are
                    // persisted.
                    saveDownloadPack(game);
                } else {
                    game.mDataStatus.setDownloadStatus(state, true);
                }
            }
        }
    }

    /**
     * start downloads from db
     */
    private void restoreDownloads() {
        String sql = "SELECT gid FROM download_game";
        String[] selectionArgs = {};
        Cursor cursor = null;
        // When the database is unavailable nothing is restored.
        if (GameDataManager.getInstance().getWritableDatabase() != null) {
            cursor = GameDataManager.getInstance().getWritableDatabase().rawQuery(sql, selectionArgs);
            ArrayList<Integer> gameids = new ArrayList<Integer>();

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    int gid = cursor.getInt(cursor.getColumnIndex("gid"));
                    gameids.add(gid);
                    cursor.moveToNext();
                }
            }
            cursor.close();

            for (Integer gametmp : gameids) {
                // Games are fetched or created by id so a row whose game is not yet in memory
                // still gets a Game object to attach its pack to.
                Game game = GameDataManager.getInstance().getOrCreateGame(gametmp);
                loadDownloadPack(game);

                // initGameState runs after the pack and download status have been loaded onto the
                // game.
                game.initGameState();
            }
        }
    }

    /**
     * Writes the whole pack and current download status as one row; a null game or null pack
     * writes nothing.
     */
    public void saveDownloadPack(Game game) {
        if (game != null && game.m_downloadPack != null) {
            GamePack pack = game.m_downloadPack;
            ContentValues contentValues = new ContentValues();
            contentValues.put("gid", pack.mGid);
            contentValues.put("reserve_int_field1", game.isPaidGame ? 1 : 0);
            contentValues.put("packid", pack.mId);
            contentValues.put("uuid", game.getDownloadUuid());
            contentValues.put("version_code", pack.mVersionCode);
            contentValues.put("version", pack.mVersionName);
            contentValues.put("fingerprint", pack.mFingerprint);
            contentValues.put("package_name", pack.mPackageName);

            contentValues.put("apk_url", pack.mApkDownloadUrl);
            contentValues.put("apk_url_cdn", pack.mApkDownloadUrlCdn);
            contentValues.put("apk_local_uri", game.apkLocalUri);
            contentValues.put("name", game.getName());
            contentValues.put("icon", game.GetIconURI());
            contentValues.put("apk_size", pack.mApkSize);
            contentValues.put("apk_downloadId", pack.apkDownloadId);

            contentValues.put("data_url", pack.mDataDownloadUrl);
            contentValues.put("data_url_cdn", pack.mDataDownloadUrlCdn);
            contentValues.put("data_local_uri", game.dataLocalUri);
            contentValues.put("data_size", pack.mDataSize);
            contentValues.put("data_downloadId", pack.dataDownloadId);

            if (pack.expansion_main != null) {
                contentValues.put("expansion_main_url", pack.expansion_main.url);
                contentValues.put("expansion_main_url_cdn", pack.expansion_main.url_cdn);
                contentValues.put("expansion_main_local_uri", pack.expansion_main.localUri);
                contentValues.put("expansion_main_size", pack.expansion_main.size);
                contentValues.put("expansion_main_downloadId", pack.expansion_main.downloadId);
                contentValues.put("expansion_main_version", pack.expansion_main.version);
                contentValues.put("expansion_main_md5", pack.expansion_main.md5);
                contentValues.put("expansion_main_name", pack.expansion_main.name);
                contentValues.put("expansion_main_exname", DownloadUtils.joinList(pack.expansion_main.exname));
            } else {
                // Size 0 is the marker loadDownloadPack uses to leave the expansion null; the
                // other expansion columns are not written in this case.
                contentValues.put("expansion_main_size", 0);
            }

            if (pack.expansion_patch != null) {
                contentValues.put("expansion_patch_url", pack.expansion_patch.url);
                contentValues.put("expansion_patch_url_cdn", pack.expansion_patch.url_cdn);
                contentValues.put("expansion_patch_local_uri", pack.expansion_patch.localUri);
                contentValues.put("expansion_patch_size", pack.expansion_patch.size);
                contentValues.put("expansion_patch_downloadId", pack.expansion_patch.downloadId);
                contentValues.put("expansion_patch_version", pack.expansion_patch.version);
                contentValues.put("expansion_patch_md5", pack.expansion_patch.md5);
                contentValues.put("expansion_patch_name", pack.expansion_patch.name);
                contentValues.put("expansion_patch_exname", DownloadUtils.joinList(pack.expansion_patch.exname));
            } else {
                contentValues.put("expansion_patch_size", 0);
            }

            contentValues.put("download_flag", pack.downloadflag);
            contentValues.put("download_state", game.mDataStatus.getDownloadStatus());

            SQLiteDatabase db = GameDataManager.getInstance().getWritableDatabase();
            // Errors are printed and swallowed; endTransaction in finally rolls back when
            // setTransactionSuccessful was not reached.
            try {
                db.beginTransaction();
                db.insertWithOnConflict("download_game", null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);                // REPLACE method first delete the existing entry  and then insert the new one
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Synchronized with removeTask so map updates do not interleave; a later put for the same game
     * id replaces the earlier group.
     */
    public synchronized void putTask(Game game, DownloadJobGroup task) {
        taskById.put(game.id, task);
    }

    public synchronized void removeTask(Game game) {
        if (taskById.containsKey(game.id)) {
            taskById.remove(game.id);
        }
    }

    /**
     * Returns null when no group is indexed for gid; the map can also hold null for a game whose
     * createDownloadTask returned null.
     */
    public DownloadJobGroup getTask(int gid) {
        return taskById.containsKey(gid) ? taskById.get(gid) : null;
    }

    /**
     * Progress comes from the group's source, which createDownloadTask always sets to a
     * TaskProgressTracker for game groups; -1 means no group or no tracker.
     */
    public int getTaskProgress(Game game) {
        DownloadJobGroup task = getTask(game.id);
        if (task != null) {
            TaskProgressTracker progressTracker = (TaskProgressTracker) task.source;
            return progressTracker == null ? -1 : progressTracker.getProgress();
        }
        return -1;
    }

    /**
     * Builds one group with a job for each resource bit set in downloadflag: 1 for the APK, 2 for
     * the data file, 4 for the main expansion and 8 for the patch expansion.
     */
    public DownloadJobGroup createDownloadTask(Game game) {
        DownloadJobGroup task = null;
        if (game != null && game.m_downloadPack != null) {
            // The source preference is computed once so every job in this group uses the same URL
            // order.
            boolean useCdn = isCdnPreferred();

            final TaskProgressTracker progressTracker = new TaskProgressTracker(game);
            final GamePack pack = game.m_downloadPack;
            task = new DownloadJobGroup(gameProvider, progressTracker);

            task.setSequential(false, false);
            // Bit 0x200 of downloadflag turns stop-on-failure off; for example flag 0x203 builds
            // APK and data jobs that keep running after one fails.
            task.setStopOnFailure((pack.downloadflag & 0x200) == 0, false);
            task.setMaxRetries(2, false);

            // One listener instance is shared by all jobs of this game, so their events reach the
            // same per-game handler.
            TaskListener downloadNotifyListener = new TaskListener(game);

            if ((pack.downloadflag & 1) != 0) {
                DownloadJob apk = new DownloadJob(gameProvider, pack.apkDownloadId).setDestDir(AppSettings.getInstance().getDownloadPath());
                // mApkSize is an Integer, so the expected size is taken via intValue before
                // widening to long.
                apk.setType(1).setExpectedSize((long) pack.mApkSize.intValue()).setGate(new DownloadJob.DownloadGate() {
                    @Override
                    public boolean accept(DownloadJob item) {
                        Logger.info("verify,downloadId = " + item.taskId);
                        DownloadManager.getInstance();

                        DownloadManager.InstallCheckResult result = DownloadManager.verifyApk(pack.mPackageName,
                                item.localUri, pack.mVersionCode.intValue());
                        if (!result.success) {
                            item.errorInfo = result.message;
                        }
                        return result.success;
                    }
                }).setListener(downloadNotifyListener);

                // Paid games get only the primary URL and an explicit file name of the form
                // default package name, underscore, version code, .apk; free games get both URLs.
                if (game.isPaidGame) {
                    apk.addUrl(pack.mApkDownloadUrl);
                    apk.setFileName(game.GetDefaultPackageName() + "_" + pack.mVersionCode + ".apk");
                    Logger.info("apk url = " + pack.mApkDownloadUrl);
                } else {
                    // The preferred source's URL is added first; for example with useCdn true the
                    // order is mApkDownloadUrlCdn then mApkDownloadUrl.
                    if (useCdn) {
                        apk.addUrl(pack.mApkDownloadUrlCdn).addUrl(pack.mApkDownloadUrl);
                    } else {
                        apk.addUrl(pack.mApkDownloadUrl).addUrl(pack.mApkDownloadUrlCdn);
                    }
                }
                task.addItem(apk);
            }

            if ((pack.downloadflag & 2) != 0) {
                DownloadJob obb = new DownloadJob(gameProvider, pack.dataDownloadId)
                        .setDestDir(AppSettings.getInstance().getDownloadPath());
                obb.setType(2).setExpectedSize(pack.mDataSize.longValue()).setListener(downloadNotifyListener);

                if (game.isPaidGame) {
                    obb.addUrl(pack.mDataDownloadUrl);
                    // Paid data files are named from the game name and version code with a .zip
                    // suffix.
                    obb.setFileName(game.getName() + "_" + pack.mVersionCode + ".zip");
                } else {
                    if (useCdn) {
                        obb.addUrl(pack.mDataDownloadUrlCdn).addUrl(pack.mDataDownloadUrl);
                    } else {
                        obb.addUrl(pack.mDataDownloadUrl).addUrl(pack.mDataDownloadUrlCdn);
                    }
                }
                task.addItem(obb);
            }

            DownloadManager.getInstance();
            // Expansion files are downloaded into the package's OBB path with a _tmp/ suffix
            // rather than straight into the OBB folder.
            String obbDir = DownloadManager.getObbPathFor(pack.mPackageName) + "_tmp/";

            if ((pack.downloadflag & 4) != 0) {
                // A set bit with no expansion record aborts the whole build with error 2005 and
                // returns null, discarding jobs already added; for example flag 0x5 with
                // expansion_main null returns null.
                if (pack.expansion_main == null) {
                    Map<String, Object> stats = buildDownloadErrorStats(game, null, 2005, "expansion_main is null", true);
                    EventTracker.getInstance().trackResourceDownloadError(stats);
                    return null;
                }
                DownloadJob expMain = new DownloadJob(gameProvider, pack.expansion_main.downloadId);
                expMain.setDestDir(obbDir).setType(4).setExpectedSize(pack.expansion_main.size.longValue())
                        .setListener(downloadNotifyListener);

                // When bit 0x4000 is set, the pack's getExpansionMainUri is added ahead of the
                // usual URLs, so it is the first URL listed for this job.
                if ((pack.downloadflag & 0x4000) != 0) {
                    expMain.addUrl(pack.getExpansionMainUri());
                }

                if (game.isPaidGame) {
                    expMain.addUrl(pack.expansion_main.url);
                } else {
                    if (useCdn) {
                        expMain.addUrl(pack.expansion_main.url_cdn).addUrl(pack.expansion_main.url);
                    } else {
                        expMain.addUrl(pack.expansion_main.url).addUrl(pack.expansion_main.url_cdn);
                    }
                }
                task.addItem(expMain);
            }

            if ((pack.downloadflag & 8) != 0) {
                // Same as the main expansion, but reported as error 2006 with the APK URL included
                // in the stats.
                if (pack.expansion_patch == null) {
                    String url = pack.mApkDownloadUrl;
                    Map<String, Object> stats = buildDownloadErrorStats(game, url, 2006, "expansion_patch is null", true);
                    EventTracker.getInstance().trackResourceDownloadError(stats);
                    return null;
                }
                DownloadJob expPatch = new DownloadJob(gameProvider, pack.expansion_patch.downloadId);
                expPatch.setDestDir(obbDir).setType(8).setExpectedSize(pack.expansion_patch.size.longValue())
                        .setListener(downloadNotifyListener);

                // Bit 0x8000 puts getExpansionPatchUri first for the patch job, mirroring bit
                // 0x4000 for the main expansion.
                if ((pack.downloadflag & 0x8000) != 0) {
                    expPatch.addUrl(pack.getExpansionPatchUri());
                }

                if (game.isPaidGame) {
                    expPatch.addUrl(pack.expansion_patch.url);
                } else {
                    if (useCdn) {
                        expPatch.addUrl(pack.expansion_patch.url_cdn).addUrl(pack.expansion_patch.url);
                    } else {
                        expPatch.addUrl(pack.expansion_patch.url).addUrl(pack.expansion_patch.url_cdn);
                    }
                }
                task.addItem(expPatch);
            }
        }
        return task;
    }

    /**
     * Deletes the game's row; the delete is done without a transaction, unlike saveDownloadPack.
     */
    private void deleteDownloadPack(int gid) {
        SQLiteDatabase db = GameDataManager.getInstance().getWritableDatabase();
        String condition = "gid = ?";
        String[] delArgs = {String.valueOf(gid)};
        db.delete("download_game", condition, delArgs);
    }

    /**
     * Unlike cancelDownload, this only clears notifications, the saved row and the game's download
     * state; it does not stop any group or delete files.
     */
    public void clearGameDownload(Game game) {
        if (game != null) {
            cancelGameNotification(game);
            deleteDownloadPack(game.id);
            game.resetDownloadState();
        }
    }

    /**
     * Builds a message prefixed with the game name: code 2001 and code 1006 have fixed texts, with
     * 1006 choosing internal or SD-card wording by isInternal, and any other code embeds the
     * number in brackets.
     */
    public synchronized void notifyDownloadError(Game game, int errorCode, boolean isInternal) {
        String header = game.getName();
        String detailMessage;
        switch (errorCode) {
            case 2001:
                detailMessage = header + "检测到下载文件大小不匹配，可能遭到劫持,已为您重新下载";
                break;
            case 1006:    // NO_SPACE
                if (isInternal) {
                    detailMessage = header + "下载失败，手机存储空间不足,请腾出空间后重试";
                } else {
                    detailMessage = header + "下载失败，手机sd卡空间不足,请腾出空间后重试";
                }
                break;
            default:
                detailMessage = header + "下载发生异常[" + errorCode + "]，已为您自动重试";
                break;
        }

        // Synchronized so the insert and emission happen together; the emitted value is the same
        // list object that later calls modify.
        messages.add(0, detailMessage);
        messageSubject.onNext(messages);
    }


    /**
     * CDN相关
     */

    private int getSpeedThreshold() {
        // Only a positive value is cached; until the feature property yields one, each call asks
        // FeatureManager again and falls back to 200 when it returns null.
        if (speedThresholdCache > 0) {
            return speedThresholdCache;
        } else {
            Integer threshold = (Integer) FeatureManager.getInstance().getFeatureProperty("download_threshold", "threshold");
            if (threshold != null) {
                speedThresholdCache = threshold.intValue();
                return speedThresholdCache;
            } else {
                return 200;
            }
        }
    }

    /**
     * Picks the per-network record if one exists, otherwise the global one, otherwise false; the
     * stored preference is followed when its speed meets the threshold and inverted when below it.
     */
    private boolean isCdnPreferred() {
        SharedPreferences prefs = AppContext.getInstance().getSharedPreferences("download_source", Context.MODE_PRIVATE);
        String key = getNetworkKey();
        String speedKey = key + "_speed";
        String gKey = "global_speed";
        boolean preferCdn = false;
        float speed = 0;
        if (prefs.contains(key)) {
            preferCdn = prefs.getBoolean(key, false);
            speed = prefs.getFloat(speedKey, 0);
        } else if (prefs.contains("global")) {
            preferCdn = prefs.getBoolean("global", false);
            speed = prefs.getFloat(gKey, 0);
        } else {
            return false;
        }
        // Example: stored preferCdn true with speed 150 and threshold 200 returns false, so the
        // other source is tried first; with speed 250 it returns true.
        if (speed >= getSpeedThreshold()) {
            return preferCdn;
        } else {
            return !preferCdn;
        }
    }

    /**
     * Speed is the job's getSpeed divided by 1024; a zero speed or source 0 records nothing,
     * source 1 counts as CDN and any other nonzero source as non-CDN.
     */
    public void recordSpeed(DownloadJob item, int source) {
        float speed = item.getSpeed() / 1024f;
        if (speed > 0 && source != 0) {
            boolean use_cdn = false;
            if (source == 1) {
                use_cdn = true;
            }
            // The same sample updates both the current network's record and the global fallback
            // that isCdnPreferred uses when a network has none.
            saveSpeedRecord(getNetworkKey(), use_cdn, speed);
            saveSpeedRecord("global", use_cdn, speed);
        }
    }

    /**
     * Keeps, per key, the favored source and the speed last written for it under key plus _speed.
     */
    private void saveSpeedRecord(String key, boolean use_cdn, float speed) {
        SharedPreferences prefs = AppContext.getInstance().getSharedPreferences("download_source", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        boolean favor_cdn = false;
        float prev_speed = 0;
        String speed_key = key + "_speed";
        if (prefs.contains(key)) {
            favor_cdn = prefs.getBoolean(key, false);
            prev_speed = prefs.getFloat(speed_key, 0);
            // A previous speed below the threshold is replaced outright, whichever source the new
            // sample came from.
            if (prev_speed < getSpeedThreshold()) {
                edit.putBoolean(key, use_cdn);
                edit.putFloat(speed_key, speed);
            } else {
                // At or above the threshold a sample from the other source only switches the
                // preference if faster; example with threshold 200, non-CDN favored at 300: a CDN
                // sample of 350 switches to CDN at 350, one of 250 writes nothing.
                if (use_cdn == favor_cdn) {
                    edit.putFloat(speed_key, speed);
                    // 如果相同的下载源快了, 也不去换
                } else if (speed > prev_speed) {//以前用non_cdn,现在用了cdn,而且比non_cdn快，则去换
                    edit.putBoolean(key, use_cdn);
                    edit.putFloat(speed_key, speed);
                }
            }
        } else {
            edit.putBoolean(key, use_cdn);
            edit.putFloat(speed_key, speed);
        }
        // commit writes synchronously, so the record is on disk before the download thread
        // continues.
        edit.commit();
    }

    /**
     * Key is SSID_ plus the Wi-Fi SSID on Wi-Fi, mobile on a mobile connection, and otherwise left
     * as initialized.
     */
    private String getNetworkKey() {
        String key = "";
        if (LoginChecker.isWifiConnected(appContext)) {
            WifiManager wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                key = "SSID_" + wifiManager.getConnectionInfo().getSSID();
            }
        } else if (LoginChecker.isMobileConnected(appContext)) {
            key = "mobile";
        }
        return key;
    }

    /**
     * Besides recording the chosen source, this starts DownloadService with the checkNetwork extra
     * so a network check runs after every change.
     */
    public void setUseCdn(boolean useCdn) {
        if (useCdn) {
            downloadSource = 2;
        } else {
            downloadSource = 3;
        }
        startNetworkCheck();
    }

    public int getDownloadSource() {
        return downloadSource;
    }

    /**
     * Plain holder of speed fields; nothing in this class fills or reads it.
     */
    public class NetworkSpeedRecord {
        public long maxSpeed;
        public long totalBytes;
        public long elapsedMillis;
        public ArrayList<Integer> speedSamples;
    }

    /**
     * Starts the same DownloadService as resumeDownloads, distinguished by the checkNetwork extra
     * set to 1.
     */
    private void startNetworkCheck() {
        Intent intent = new Intent();
        intent.putExtra("checkNetwork", 1);
        intent.setClass(AppContext.getInstance(), DownloadService.class);
        AppContext.getInstance().startService(intent);
    }

    /**
     * notification
     */

    @SuppressLint("NewApi")
    public void updateNotification(final Game game, final long when) {
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this.appContext);
        builder.setContentTitle(game.getName());
        switch (game.mDataStatus.getDownloadStatus()) {
            case 1:
            case 4:
            case 6:
                String text = String.valueOf(game.mDataStatus.getDownloadPercent()) + "%";
                builder.setOngoing(true)
                        .setProgress(100, game.mDataStatus.getDownloadPercent(), false)
                        .setContentText(text);
                // Progress states also mark the summary dirty so the next cleanupTasks prunes sets
                // that may still hold this game.
                notificationDirty = true;
                try {
                    // The progress notification is only posted from the image callback once the
                    // icon bitmap is decoded; with a null icon URI nothing is posted, and any
                    // exception while setting up the load is swallowed.
                    if (game.GetIconURI() != null) {
                        ImageRequest request = ImageRequestBuilder
                                .newBuilderWithSource(Uri.parse(game.GetIconURI()))
                                .build();

                        DataSource<CloseableReference<CloseableImage>> dataSource = Fresco.getImagePipeline()
                                .fetchDecodedImage(request, null);

                        ExecutorSupplier executorSupplier = AppContext.getInstance().getImagePipelineConfig().getExecutorSupplier();

                        // The callback runs on the pipeline's background executor, after this
                        // method has returned, using the builder and when captured above.
                        dataSource.subscribe(new BaseBitmapDataSubscriber() {
                            @Override
                            public void onNewResultImpl(Bitmap bitmap) {
                                Intent fragIntent = new Intent(appContext, TopActivity.class);
                                // Tapping opens TopActivity with fragment extra 5; request code 1
                                // with FLAG_UPDATE_CURRENT means all these notifications share and
                                // update one PendingIntent.
                                fragIntent.putExtra("fragment", 5);
                                Intent[] contentIntents = new Intent[]{fragIntent};

                                builder.setAutoCancel(true)
                                        .setSmallIcon(R.drawable.smallicon)
                                        .setColor(Color.parseColor("#FF00B4B4"))
                                        .setWhen(when)
                                        .setLargeIcon(bitmap)
                                        .setContentIntent(
                                                PendingIntent.getActivities(appContext, 1,
                                                        contentIntents,
                                                        PendingIntent.FLAG_UPDATE_CURRENT));
                                Notification n = builder.build();
                                try {
                                    // Per-game notifications use the negated game id, which
                                    // cancelGameNotification and the cases below cancel by the
                                    // same id.
                                    notificationManager.notify(-game.id, n);
                                } catch (Throwable e) {
                                }
                            }

                            @Override
                            public void onFailureImpl(DataSource dataSource) {
                                Logger.error("DownloadManager", "onLoadingFailed: " + dataSource.getFailureCause().toString());
                            }
                        }, executorSupplier.forBackgroundTasks());
                    }
                } catch (Throwable t) {
                }
                break;
            case 2:
            case 3:
                // Leaving the progress states removes the per-game notification before the game is
                // added to its summary set.
                notificationManager.cancel(-game.id);
                pendingGames.add(game);
                notificationDirty = true;
                break;
            case 5:
            case 8:
                notificationManager.cancel(-game.id);
                failedGames.add(game);
                notificationDirty = true;
                break;
            case 7:
                notificationManager.cancel(-game.id);
                finishedGames.add(game);
                notificationDirty = true;
                break;
            default:
                break;
        }
    }

    /**
     * Rebuilds the summary only when dirty: after pruning, zero games in all sets cancels the
     * summary, otherwise one line lists finished, failed and pending counts in that order,
     * comma-separated.
     */
    private void updateSummaryNotification() {
        if (notificationDirty) {
            pruneGameSets();
            int pending = pendingGames.size();
            int finished = finishedGames.size();
            int failed = failedGames.size();
            // Example: 2 finished, 0 failed, 1 pending yields the finished clause, a comma, then
            // the pending clause; the failed clause is skipped because its count is 0.
            if (pending + finished + failed == 0) {
                notificationManager.cancel(-100000);
            } else {
                pruneGameSets();
                Intent fragIntent = new Intent(appContext, TopActivity.class);
                fragIntent.putExtra("fragment", 5);
                Intent[] contentIntents = new Intent[]{fragIntent};

                StringBuilder text = new StringBuilder();
                if (finished != 0) {
                    text.append(finished + "款游戏下载完成");
                }
                if (failed != 0) {
                    if (text.length() > 0) {
                        text.append(",");
                    }
                    text.append(failed + "款游戏下载失败");
                }
                if (pending != 0) {
                    if (text.length() > 0) {
                        text.append(",");
                    }
                    text.append(pending + "款游戏正在等待下载");
                }

                final NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext);
                builder.setContentTitle(text.toString())
                        .setOngoing(false)
                        .setContentIntent(
                                PendingIntent.getActivities(appContext, 1,
                                        contentIntents,
                                        PendingIntent.FLAG_UPDATE_CURRENT))
                        .setWhen(System.currentTimeMillis())
                        .setSmallIcon(R.drawable.smallicon)
                        .setColor(Color.parseColor("#FF00B4B4"));
                Notification n = builder.build();
                notificationManager.notify(-100000, n);
            }
        }
    }

    /**
     * Drops games whose current status no longer matches their set: finished needs 7, failed needs
     * 5 or 8, pending needs 2 or 3, so a game retried after failing leaves the failed set.
     */
    private void pruneGameSets() {
        Iterator<Game> it = finishedGames.iterator();
        while (it.hasNext()) {
            if (it.next().mDataStatus.getDownloadStatus() != 7) {
                it.remove();
            }
        }
        it = failedGames.iterator();
        while (it.hasNext()) {
            Game g = it.next();
            if (g.mDataStatus.getDownloadStatus() != 5 &&
                    g.mDataStatus.getDownloadStatus() != 8) {
                it.remove();
            }
        }
        it = pendingGames.iterator();
        while (it.hasNext()) {
            Game g = it.next();
            if (g.mDataStatus.getDownloadStatus() != 3 &&
                    g.mDataStatus.getDownloadStatus() != 2) {
                it.remove();
            }
        }
    }

    /**
     * Removes the game from every set and marks the summary dirty, so the next cleanupTasks
     * recounts without it.
     */
    private void cancelGameNotification(Game game) {
        notificationManager.cancel(-game.id);
        finishedGames.remove(game);
        pendingGames.remove(game);
        failedGames.remove(game);
        notificationDirty = true;
    }

    /**
     * appUpdateTask
     */

    private void restoreAppUpdate() {
        AppUpdateInfo appInfo = AppUpdateInfo.getInstance();
        if (appInfo.downloadId != -1) {
            appUpdateTask = createAppUpdateTask(appInfo);
            addTaskToList(appUpdateTask);
        }
    }

    /**
     * Shows the app update's percent as an ongoing progress notification under the fixed id -99999
     * that cancelAppUpdate and cancelAppUpdateNotification remove.
     */
    public void showAppUpdateNotification(long when) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext);

        String text = String.valueOf(AppUpdateInfo.getInstance().status.getDownloadPercent()) + "%";

        builder.setOngoing(true)
                .setNumber(1)
                .setProgress(100, AppUpdateInfo.getInstance().status.getDownloadPercent(), false)
                .setAutoCancel(true)
                .setContentText(text)
                .setWhen(when)
                .setSmallIcon(R.drawable.smallicon)
                .setColor(Color.parseColor("#FF00B4B4"));

        Notification n = builder.build();
        notificationManager.notify(-99999, n);
    }

    public void cancelAppUpdateNotification() {
        notificationManager.cancel(-99999);
    }

    /**
     * Builds a one-job group whose progress source is AppUpdateSource rather than a
     * TaskProgressTracker, and whose events go to an AppUpdateListener.
     */
    public DownloadJobGroup createAppUpdateTask(final AppUpdateInfo aui) {
        DownloadJobGroup task = new DownloadJobGroup(gameProvider, new AppUpdateSource());
        task.setSequential(false, false);
        // The update item lists the primary URL before the CDN URL. Its gate checks the downloaded
        // apk against this app's package name and aui.latestVersionCode.
        task.setStopOnFailure(!aui.continueIfFailed, false);
        task.setMaxRetries(2, false);

        DownloadJob item = new DownloadJob(gameProvider, aui.downloadId);

        item.addUrl(aui.updateUrl).addUrl(aui.urlCdn).setExpectedSize(aui.size).setDestDir(AppSettings.getInstance().getDownloadPath()).setGate(new DownloadJob.DownloadGate() {
            @Override
            public boolean accept(DownloadJob item) {
                DownloadManager.InstallCheckResult result = DownloadManager.verifyApk(AppContext.getInstance().getPackageName(),
                        item.localUri, aui.latestVersionCode);
                if (!result.success) {
                    item.errorInfo = result.message;
                }
                return result.success;
            }
        }).setListener(new AppUpdateListener());

        task.addItem(item);

        return task;
    }

    /**
     * Error Handling
     */

    private Map<String, Object> buildGameStats(Game game) {
        Map<String, Object> entry = new HashMap<String, Object>();
        entry.put("game_id", game.id);
        entry.put("pack_id", game.m_downloadPack == null ? -1 : game.m_downloadPack.mId.intValue());
        entry.put("uuid", game.getDownloadUuid());
        entry.put("t_event", System.currentTimeMillis());
        return entry;
    }

    /**
     * Adds the error code, info text and finalFail flag to the game fields; url and is_https are
     * included only for a non-null url.
     */
    public Map<String, Object> buildDownloadErrorStats(Game game, String url, int errorCode, String info, boolean isFinal) {
        Map<String, Object> stats = buildGameStats(game);
        stats.put("errorCode", errorCode);
        stats.put("info", info);
        if (url != null) {
            stats.put("url", url);
            stats.put("is_https", url.startsWith("https"));
        }
        stats.put("finalFail", isFinal);

        // Only final failures carry speeds, read from the game's indexed group and divided by
        // 1024; both are 0 when no group is indexed.
        if (isFinal) {
            float max_speed = 0;
            float aver_speed = 0;
            aver_speed = taskById.get(game.id) == null ? 0 : taskById.get(game.id).getAverageSpeed() / 1024f;
            max_speed = taskById.get(game.id) == null ? 0.0f : (float) taskById.get(game.id).maxSpeed / (float) 1024;
            stats.put("max_speed", max_speed);
            stats.put("aver_speed", aver_speed);
        }
        return stats;
    }

    /**
     * download_type is download when the APK status is 0 and update for any other value, matching
     * the branch used in startDownload.
     */
    public void reportDownloadStart(Game game, String fileType, String url) {
        Map<String, Object> stats = buildGameStats(game);
        stats.put("file_type", fileType);

        if (url != null) {
            stats.put("url", url);
            stats.put("is_https", url.startsWith("https"));
        }

        switch (game.mDataStatus.getAPKStatus()) {
            case 0:
                stats.put("download_type", "download");
                break;
            default:
                stats.put("download_type", "update");
                break;
        }

        EventTracker.getInstance().trackResourceDownload(stats);
    }

    public void reportDownloadEnd(Game game, String fileType, String url) {
        Map<String, Object> stats = buildGameStats(game);
        stats.put("file_type", fileType);
        float max_speed = 0;
        float aver_speed = 0;
        // Only the apk file type gets speed fields, computed as in buildDownloadErrorStats.
        if (fileType.equals("apk")) {
            aver_speed = taskById.get(game.id) == null ? 0 : taskById.get(game.id).getAverageSpeed() / 1024f;
            max_speed = taskById.get(game.id) == null ? 0.0f : (float) taskById.get(game.id).maxSpeed / (float) 1024;
            stats.put("max_speed", max_speed);
            stats.put("aver_speed", aver_speed);
        }
        // t_event is set again here, replacing the value buildGameStats wrote earlier.
        stats.put("t_event", System.currentTimeMillis());
        if (url != null) {
            stats.put("url", url);
            stats.put("is_https", url.startsWith("https"));
        }

        EventTracker.getInstance().trackResourceDownloadSuccess(stats);
    }

    /**
     * A null url is replaced before use, so url is always put and is_https is false for it.
     */
    public void reportAppUpdateStart(AppUpdateInfo aui, String url) {
        if (url == null) {
            url = "";
        }
        Map<String, Object> stats = new HashMap<>();
        stats.put("uuid", aui.uuid);
        stats.put("t_event", System.currentTimeMillis());
        stats.put("src", aui.currentVersionCode);
        stats.put("src_name", aui.srcName);
        stats.put("des", aui.latestVersionCode);
        stats.put("des_name", aui.latestVersionName);
        stats.put("url", url);
        stats.put("is_https", url != null ? url.startsWith("https") : false);

        EventTracker.getInstance().trackResourceUpdate(stats);
    }

    /**
     * Unlike reportAppUpdateStart, url is put as given, including null; is_https is false in that
     * case.
     */
    public void reportAppUpdateEnd(AppUpdateInfo aui, String url) {
        Map<String, Object> stats = new HashMap<>();
        stats.put("uuid", aui.uuid);
        stats.put("t_event", System.currentTimeMillis());
        stats.put("src", aui.currentVersionCode);
        stats.put("src_name", aui.srcName);
        stats.put("des", aui.latestVersionCode);
        stats.put("des_name", aui.latestVersionName);
        stats.put("url", url);
        stats.put("is_https", url != null ? url.startsWith("https") : false);

        EventTracker.getInstance().trackResourceUpdateSuccess(stats);
    }

    /**
     * Only builds the map; the caller decides how to send it.
     */
    public Map<String, Object> buildAppUpdateErrorStats(AppUpdateInfo aui, String url, int errorCode, String info, boolean isFinal) {
        Map<String, Object> stats = new HashMap<>();
        stats.put("uuid", aui.uuid);
        stats.put("t_event", System.currentTimeMillis());
        stats.put("info", info);
        stats.put("src", aui.currentVersionCode);
        stats.put("src_name", aui.srcName);
        stats.put("des", aui.latestVersionCode);
        stats.put("des_name", aui.latestVersionName);
        stats.put("errorCode", errorCode);
        if (url != null) {
            stats.put("url", url);
            stats.put("is_https", url.startsWith("https"));
        }
        stats.put("finalFail", isFinal);

        return stats;
    }

    /**
     * Sends the update's current download status through the cancel event of EventTracker.
     */
    public void reportAppUpdateStatus(AppUpdateInfo aui) {
        Map<String, Object> stats = new HashMap<>();
        stats.put("uuid", aui.uuid);
        stats.put("t_event", System.currentTimeMillis());
        stats.put("src", aui.currentVersionCode);
        stats.put("src_name", aui.srcName);
        stats.put("des", aui.latestVersionCode);
        stats.put("des_name", aui.latestVersionName);
        stats.put("status", aui.status.getDownloadStatus());

        EventTracker.getInstance().trackResourceUpdateCancel(stats);
    }
}
