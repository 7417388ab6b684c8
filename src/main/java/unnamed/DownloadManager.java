/*
 * Keeps a lock-guarded map of installed apps built from the platform package manager, drives
 * installation of downloaded game apks with their expansion or data files, and reports the app
 * list to a server. init must run first: it fixes the external and obb directories, starts the
 * worker thread whose handler runs install requests (message 1) and archive extraction (message
 * 2), and opens the local store. start then scans packages on an io thread, reconciles them with
 * the cached store on the main thread and loads the persisted install records. Requests from
 * startInstall stay in pendingInstalls until the installed, updated or removed notifications
 * finish, resubmit or drop them. Entries of type TYPE_IMAGE are queued by uploadPending, sent by
 * uploadAppInfo and reset once saveAppInfoToCache has stored them; install records are saved as
 * JSON so pruneRecords can later delete apk and data files.
 */
package unnamed;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.hwangjr.rxbus.RxBus;
import com.netease.bluebox.AppContext;
import com.netease.bluebox.R;
import com.netease.bluebox.api.ApiService;
import com.netease.bluebox.api.Response;
import com.netease.bluebox.data.Expansion;
import com.netease.bluebox.data.Game;
import com.netease.bluebox.data.GamePack;
import com.netease.bluebox.view.KzTextView;

import net.lingala.zip4j.core.ZipFile;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * 安装包管理器
 * 维护已安装包列表，负责启动安装、数据包解压、安装记录的保存与清理，以及上传应用列表
 */
public class DownloadManager {

    //单实例
    private static DownloadManager instance = null;

    //动态表，用于记录待安装的包列表
    private HashMap<String, PendingInstall> pendingInstalls = new HashMap<>();
    //动态表，用于记录已经安装的包
    private HashMap<String, CommentItem> installedPackages;

    //已安装包表的锁
    private Lock packageLock;
    //安装记录的锁
    private Lock recordLock;

    //记录待上传的应用列表
    private AppListRequestBuffer uploadQueue;

    //生成安装包快照的记录器
    private AppListPayloadBuffer snapshotBuilder;

    //重试次数
    private int retryCount;

    //dataStore 数据库句柄
    private AppDataStore dataStore;

    //工作线程
    private Handler workHandler;

    //Google服务是否安装
    boolean googleInstalled = false;

    //只在wifi下下载
    private boolean downloadWifiOnly = true;

    //外部目录的定义
    static private String externalDir = "";

    //obb文件的总目录做成全局变量，免除重复计算
    static private String obbDir = "";

    /**
     * Plain concatenation: initObbDir gives obbDir a trailing slash, so "pkg" yields externalDir +
     * "/Android/obb/pkg". Before init runs, obbDir is empty and the bare package name comes back.
     */
    public static String getObbPathFor(String packageName) {
        return obbDir + packageName;
    }

    /**
     * Becomes true after the first scanInstalledPackages pass and is never reset, so only the
     * first scan posts the "lpl" bus event.
     */
    private boolean listLoaded = false;

    //动态表，用于记录下载了的包
    private Map<String, PackageRecord> packageRecords;

    /**
     * Dispatched after an install, an update, or a removal that was not part of a pending install,
     * so listeners can re-read the package state.
     */
    private SubscriptionGroup changeNotifier = new SubscriptionGroup();

    /**
     * Extraction jobs keyed by the caller's checkID. A key that is present makes unpackData refuse
     * a second job with result 5; every terminal path of the worker and of the poller removes the
     * key.
     */
    private HashMap<Integer, ZipFile> unpackTasks = new HashMap<>();

    /**
     * Created with the no-argument Handler constructor, so it runs on the looper of the thread
     * that first builds this singleton. It polls the zip4j progress monitor of a job the worker
     * started with message 2, using message 3 with the checkID in arg1 and the weak listener in
     * obj.
     */
    private Handler unpackHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 3:
                    // The listener arrives as a WeakReference, so each callback below first checks
                    // that it has not been collected; a collected listener just misses the
                    // callbacks.
                    WeakReference<UnpackListener> looper = (WeakReference<UnpackListener>) msg.obj;
                    int checkID = msg.arg1;
                    ZipFile task = unpackTasks.get(checkID);
                    if (task != null) {
                        int pp = task.getProgressMonitor().getPercentDone();
                        Logger.debug("data", "UNPACK_CHECK:" + checkID + "=>" + pp + "% state=" + task.getProgressMonitor().getState() + "rtn:" + task.getProgressMonitor().getResult());

                        // State 0 ends polling: result 0 reports code 0 with an empty message,
                        // result 2 reports code 6 with the exception text, and any other result
                        // returns with no callback and leaves the task in unpackTasks.
                        switch (task.getProgressMonitor().getState()) {
                            case 0:
                                switch (task.getProgressMonitor().getResult()) {
                                    case 0:
                                        unpackTasks.remove(checkID);
                                        if (looper.get() != null) {
                                            looper.get().OnDataUnpackResult(checkID, 0, "");
                                        }
                                        break;
                                    // A failed result removes the task from unpackTasks, so a
                                    // later unpackData call with this checkID can start again.
                                    case 2:
                                        unpackTasks.remove(checkID);
                                        Logger.debug("data", "error=" + task.getProgressMonitor().getException().getMessage());
                                        if (looper.get() != null) {
                                            looper.get().OnDataUnpackResult(checkID, 6, task.getProgressMonitor().getException().getMessage());
                                        }
                                        break;
                                }
                                return;

                            // State 1 reports the current percent and re-posts the same message
                            // after 20 ms; any state other than 0 or 1 neither reports nor
                            // re-posts, which ends the polling.
                            case 1:
                                if (looper.get() != null) {
                                    looper.get().OnDataUnpackPercent(checkID, pp);
                                }
                                unpackHandler.sendMessageDelayed(unpackHandler.obtainMessage(3, checkID, checkID, looper), 20);
                        }
                    }
                    break;
            }
        }
    };

    /**
     * recordLock is built fair and packageLock is not. workHandler and dataStore stay null here
     * and are only set by init.
     */
    private DownloadManager() {
        installedPackages = new HashMap<>();
        packageRecords = new HashMap<>();

        packageLock = new ReentrantLock();
        recordLock = new ReentrantLock(true);
        uploadQueue = new AppListRequestBuffer();
        snapshotBuilder = new AppListPayloadBuffer();
    }

    /**
     * Creates the single instance lazily on the first call and returns that same object
     * afterwards.
     */
    public static DownloadManager getInstance() {
        if (instance == null) {
            instance = new DownloadManager();
        }
        return instance;
    }

    /**
     * Needs init to have run, because the reconciliation that follows the scan reads dataStore and
     * later installs post to workHandler.
     */
    public void start() {
        loadAll();
    }

    /**
     * Validates the game's download pack and apk file, snapshots everything the worker needs into
     * a PendingInstall, records the files for later cleanup, and hands the request to the worker
     * thread as message 1. Failures here cancel the download and report code 9 or 14
     * synchronously.
     */
    public void startInstall(Game g, InstallCallback cb) {
        PendingInstall ins = new PendingInstall();
        ins.callback = new WeakReference<>(cb);

        GamePack gamePack = g.m_downloadPack;
        // Without a pack there is no package name or version to verify against, so the download is
        // cancelled and the callback gets code 9.
        if (gamePack == null) {
            GameDownloadManager.getInstance().cancelDownload(g);
            if (cb != null) {
                cb.onInstallResult(g.id, 9, "apk 信息不存在");
            }
            return;
        }

        // The apk must still exist at its recorded URI; a missing file cancels the download and
        // reports code 14.
        if (g.apkLocalUri == null || !CommonUtils.fileExists(g.apkLocalUri)) {
            GameDownloadManager.getInstance().cancelDownload(g);
            if (cb != null) {
                cb.onInstallResult(g.id, 14, "apk 文件不存在");
            }
            return;
        }

        ins.fingerprint = gamePack.mFingerprint;
        ins.versionCode = gamePack.mVersionCode;
        ins.apkPath = g.apkLocalUri;
        ins.dataPath = g.dataLocalUri;
        // The state is computed now and decides the worker's branch: 2, 3, 5 and 6 uninstall
        // first, other values launch the installer.
        ins.installState = getInstallStatus(g);
        ins.packageName = gamePack.mPackageName;
        ins.gameId = g.id;
        ins.gameName = g.getName();
        ins.gamePack = gamePack;

        // Keyed by package name, so a second request for the same package replaces the first
        // entry.
        pendingInstalls.put(gamePack.mPackageName, ins);

        // Persisting the record before the worker runs lets pruneRecords delete the apk and data
        // later even if finishPendingInstall never sees this install.
        addRecord(ins);
        // The callback is kept only as a WeakReference, so the caller must hold the
        // InstallCallback for as long as it wants results.
        workHandler.sendMessage(workHandler.obtainMessage(1, ins));
    }

    /**
     * Runs when the platform reports the package installed or updated. If the package was started
     * by startInstall and the delete-after-install setting is on, it removes the downloaded files
     * and shows a toast; in every case it then drops the pending entry.
     */
    private void finishPendingInstall(String packageName) {
        //判断当前包是否是正在安装的包
        //如果是，检查是否需要删除安装包，并删除

        if (packageName == null) return;

        PendingInstall ins = pendingInstalls.get(packageName);
        if (ins == null) return;

        // The do/while(false) lets the setting check break straight to the removal below, skipping
        // both the deletions and the toast.
        do {
            if (!AppSettings.getInstance().isDeleteFilesAfterInstallation()) break;

            boolean bApkDeleted = CommonUtils.deleteFileUri(ins.apkPath);

            boolean bDataDeleted = true;
            // In expansion mode the data lives as obb files already moved into place, so only the
            // apk is deleted; bDataDeleted stays true.
            if (!ins.gamePack.isExpansionMode()) {
                bDataDeleted = CommonUtils.deleteFileUri(ins.dataPath);
            }

            // The record is dropped only when both deletions report success; otherwise it stays
            // for pruneRecords to retry on a later launch.
            if (bApkDeleted && bDataDeleted) {
                removeRecord(ins.packageName);
            }

            {
                // The toast is shown whenever the setting is on, whatever the deletion results
                // were.
                View dialogView = LayoutInflater.from(AppContext.getInstance()).inflate(R.layout.dialog_install, null);//layout根节点

                KzTextView vv = (KzTextView) dialogView.findViewById(R.id.dialog_title);
                vv.setText(ins.gameName + " 安装完毕，安装包已自动删除");
                Toast toast = new Toast(AppContext.getInstance());
                toast.setDuration(Toast.LENGTH_LONG);
                toast.setView(dialogView);
                toast.show();
            }
        } while (false);

        //清除等待安装列表中的记录
        pendingInstalls.remove(packageName);
    }

    /**
     * 包已经安装的通知
     */
    public void onPackageInstalled(String packageName) {
        // The pending entry is finished before the package is re-read, then the game's download
        // state is cleared and listeners are notified last, so they see the refreshed entry.
        finishPendingInstall(packageName);
        refreshPackage(packageName);
        Game g = GameDataManager.getInstance().findGameByPackage(packageName);
        GameDownloadManager.getInstance().clearGameDownload(g);

        changeNotifier.dispatch();
    }

    public void onPackageRemoved(String packageName) {
        Logger.debug("install", "onRemovePackage:" + packageName);
        refreshPackage(packageName);

        PendingInstall v = pendingInstalls.get(packageName);
        if (v != null) {//如果在安装序列中忽然变成卸载 的反馈，说明安装失败或者取消重新安装
            // States 2, 3, 5 and 6 are the ones the worker answered with an uninstall, so this
            // removal is that uninstall completing. Resetting the state to 0 and resubmitting
            // makes the worker take the install branch this time.
            switch (v.installState) {
                case 2:
                case 3:
                case 5:
                case 6:
                    v.installState = 0;
                    workHandler.sendMessage(workHandler.obtainMessage(1, v));
                    break;
            }
        } else {
            // A removal with no pending install is a user uninstall: listeners are notified and
            // the deletion is tracked.
            changeNotifier.dispatch();
            EventTracker.getInstance().trackAppDelete(packageName);
        }
    }

    /**
     * Same sequence as onPackageInstalled.
     */
    public void onPackageUpdated(String packageName) {
        finishPendingInstall(packageName);
        refreshPackage(packageName);

        Game g = GameDataManager.getInstance().findGameByPackage(packageName);
        GameDownloadManager.getInstance().clearGameDownload(g);

        changeNotifier.dispatch();
    }

    public boolean isListLoaded() {
        return listLoaded;
    }

    public static boolean expansionNeedsDownload(Expansion ex, String parentPath) {
        // Reports true only for an existing expansion whose file under parentPath is missing or
        // has a different byte length. Example: ex.size 1000 with a 900-byte file returns true, a
        // 1000-byte file returns false; a null or non-existing expansion returns false.
        if (ex != null && ex.isExist()) {
            String fn = parentPath + File.separator + ex.name;
            File file = new File(fn);
            long fsize = file.length();
            if (!file.exists()) {
                return true;
            }
            if (file.length() != ex.size.longValue()) {
                return true;
            } else {
                return false;
            }
        }

        return false;
    }

    /**
     * 返回游戏的安装状态
     */
    public int getInstallStatus(Game game) {
        // The installed entry's title holds the MD5 fingerprint of its first signing certificate
        // and its sort order holds its versionCode, as set by refreshPackage and
        // scanInstalledPackages. They are compared with the game's default-package fingerprint,
        // original fingerprint and versionCode.
        CommentItem local = installedPackages.get(game.GetDefaultPackageName());
        if (local == null) return 0;

        if (!local.enabled) return 0;

        // Unpublished games and games whose update is ignored both return 4 before any fingerprint
        // comparison.
        if (!game.isPublished) return 4;

        if (game.isIgnoreUpdate()) return 4;

        // The four fingerprint branches are tested in order and the first match wins. Example:
        // installed versionCode 3, game versionCode 5, titles equal to the fingerprint, original
        // fingerprint empty gives 1; with installed versionCode 5 it gives 4.
        if (local.getTitle().equals(game.GetDefaultPackageFingerprint()) && game.GetDefaultPackageOriFingerprint().isEmpty()) { // 非多渠道包，比较签名
            if (local.getSortOrder() < game.GetDefaultPackageVersionCode()) {
                return 1;
            } else {
                return 4;
            }
        } else if (local.getTitle().equals(game.GetDefaultPackageOriFingerprint()) && !game.GetDefaultPackageOriFingerprint().isEmpty()) { // 多渠道包，签名改为比较原签名
            if (local.getSortOrder() < game.GetDefaultPackageVersionCode()) {
                return 6;
            } else {
                return 5;
            }
        } else if (local.getTitle().equals(game.GetDefaultPackageFingerprint()) && !game.GetDefaultPackageOriFingerprint().isEmpty()) {
            if (local.getSortOrder() < game.GetDefaultPackageVersionCode()) {
                return 1;
            } else {
                return 4;
            }
        } else if (local.getTitle().equals(game.GetDefaultPackageOriFingerprint()) && game.GetDefaultPackageOriFingerprint().isEmpty()) {
            if (local.getSortOrder() < game.GetDefaultPackageVersionCode()) {
                return 6;
            } else {
                return 5;
            }
        } else {
            // No branch matched, so the installed signature differs from both fingerprints; the
            // worker uninstalls on 3 before installing.
            return 3;
        }
    }

    /**
     * Rebuilds the pack's download flags from scratch for the current install status. Returns
     * false only for a null game or pack; status 4 returns true with the flags left at 0.
     */
    public boolean updateDownloadFlags(Game u, boolean sign, boolean compcheck) {
        if (u == null) return false;
        if (u.m_downloadPack == null) return false;

        u.m_downloadPack.downloadflag = 0;
        int installStatus = getInstallStatus(u);
        if (installStatus == 4) {
            return true;
        }

        // Example: status 3, compcheck true, sign true, main expansion already on disk with the
        // right size gives 0x1 | 0x200 | 0x4004 = 0x4205.
        u.m_downloadPack.downloadflag |= 1;
        if (compcheck) {
            u.m_downloadPack.downloadflag |= 0x200;
        }

        if (!sign) {
            u.m_downloadPack.downloadflag |= 0x100;
        }

        // The obb directory is created before the sizes are checked, so the files can be moved
        // there later.
        if (u.m_downloadPack.isExpansionMode()) {
            String obbPath = getObbPathFor(u.m_downloadPack.mPackageName);
            ensureDir(obbPath);

            Expansion ex = u.m_downloadPack.expansion_main;
            if (ex != null && ex.isExist()) {
                // For statuses 2, 3, 5 and 6 an expansion that is already in place also sets the
                // high bit (0x4000 for main, 0x8000 for patch) together with the ordinary bit;
                // other statuses set only the ordinary bit, and only when the file still needs
                // downloading.
                switch (installStatus) {
                    case 2:
                    case 3:
                    case 5:
                    case 6:
                        if (expansionNeedsDownload(ex, obbPath)) {
                            u.m_downloadPack.downloadflag |= 4;
                        } else {
                            u.m_downloadPack.downloadflag |= 0x4004;//Everything is downloaded.
                        }
                        break;
                    default:
                        if (expansionNeedsDownload(ex, obbPath)) {
                            u.m_downloadPack.downloadflag |= 4;
                        }
                        break;
                }
            }

            ex = u.m_downloadPack.expansion_patch;
            if (ex != null && ex.isExist()) {
                switch (installStatus) {
                    case 2:
                    case 3:
                    case 5:
                    case 6:
                        if (expansionNeedsDownload(ex, obbPath)) {
                            u.m_downloadPack.downloadflag |= 8;
                        } else {
                            u.m_downloadPack.downloadflag |= 0x8008;//Everything is downloaded.
                        }
                        break;
                    default:
                        if (expansionNeedsDownload(ex, obbPath)) {
                            u.m_downloadPack.downloadflag |= 8;
                        }
                        break;
                }
            }
        } else if (u.m_downloadPack.mDataDownloadUrl != null && !u.m_downloadPack.mDataDownloadUrl.isEmpty()) {
            u.m_downloadPack.downloadflag |= 2;
        }

        return true;
    }

    /**
     * mkdirs returns false when the directory already exists; the result is not checked, so an
     * existing directory is fine.
     */
    private void ensureDir(String obbPath) {
        File dir = new File(obbPath);
        dir.mkdirs();
    }

    public void onResume() {
        Logger.debug("install", "onResume");
    }

    /**
     * 刷新包状态
     */
    public void refreshPackage(String packageName) {
        // Re-reads one package from the platform and rebuilds or disables its map entry under
        // packageLock, then updates the game's apk status, rechecks the Google packages and starts
        // an upload of marked entries.
        if (packageName == null) return;

        PackageInfo info = queryPackageInfo(packageName);

        PackageManager pm = AppContext.getInstance().getPackageManager();
        // Only the map update is held under the lock; the platform query above and the follow-up
        // calls below run outside it.
        packageLock.lock();
        if (info != null) {
            CommentItem item = new CommentItem();
            item.setSubtitle(info.applicationInfo.loadLabel(pm).toString());
            // Selected marks system apps and updated system apps.
            item.setSelected((info.applicationInfo.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0);
            item.tag = info.applicationInfo.sourceDir;
            // The apk file's byte length is what is stored through setTimestamp.
            item.setTimestamp(new File(item.tag).length());
            item.setSummary(info.packageName);
            item.setUrl(info.versionName);
            item.setSortOrder(info.versionCode);
            item.setTitle(getSignatureFingerprint(info));

            item.enabled = true;
            item.type = CommentItem.TYPE_IMAGE;
            installedPackages.put(item.getSummary(), item);

            // When this app itself is refreshed (updated), the token header takes its new version.
            if (item.getSummary().equals(AppContext.getInstance().getPackageName())) {
                AccountManager.getTokenHeader().refreshVersion();
            }
        } else {//包已经被卸载，这里要用传入的参数作最后的处理
            // An uninstalled package keeps its entry, disabled and marked for upload, so the
            // server is told of the removal; saveAppInfoToCache removes it from the map after that
            // upload.
            CommentItem v = installedPackages.get(packageName);
            if (v != null) {
                v.enabled = false;
                v.type = CommentItem.TYPE_IMAGE;
            }
        }
        packageLock.unlock();

        Game g = GameDataManager.getInstance().findGameByPackage(packageName);
        if (g != null) g.updateApkStatus();

        checkGoogleServices();

        // This upload pass also sends the just-refreshed entry, because both branches mark it
        // TYPE_IMAGE.
        uploadPending();
    }

    private PackageInfo queryPackageInfo(String packageName) {
        PackageInfo info = null;
        // Every exception, including the platform's not-found error for an uninstalled package,
        // yields null, which refreshPackage treats as removed.
        try {
            info = AppContext.getInstance().
                    getPackageManager().
                    getPackageInfo(packageName,
                            PackageManager.GET_SIGNATURES);
        } catch (Exception ex) {
        }
        return info;
    }

    /**
     * 卸载安装包
     */
    protected void uninstallPackage(String packageName, boolean hasBjNotify) {
        // Opens the system uninstall screen for the package; the removal then arrives through
        // onPackageRemoved. The toast asks the user to replace a differently signed local copy.
        if (packageName == null) return;

        if (hasBjNotify) {
            Toast.makeText(AppContext.getInstance(), "本地版本签名不一致，需要卸载更换成官方正式版", Toast.LENGTH_LONG).show();
        }
        Logger.debug("install", "uninstall:" + packageName);

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_DELETE);
        intent.setData(Uri.fromParts("package", packageName, null));
        // NEW_TASK is required because the activity is started from the application context rather
        // than from an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        AppContext.getInstance().startActivity(intent);
    }

    public void unpackData(int checkID, String dataPath, UnpackListener looper) {
        // Only one extraction per checkID can be active; a duplicate is answered with result 5 and
        // the running job is left alone.
        if (unpackTasks.containsKey(checkID)) {
            if (looper != null) {
                looper.OnDataUnpackResult(checkID, 5, "数据包已经在解压中");
            }
            return;
        }

        // dataPath is a URI string, so its path part is taken to get a file path.
        File dataFile = new File(Uri.parse(dataPath).getPath());

        if (!dataFile.exists()) {
            if (looper != null) {
                looper.OnDataUnpackResult(checkID, 2, "数据包文件不存在");
            }

            return;
        }

        // Construction failures are reported with result 6 and the exception message.
        String errorText = "";
        ZipFile task = null;
        try {
            task = new ZipFile(dataFile);
        } catch (Exception ex) {
            errorText = ex.getMessage();
        }

        if (task == null && looper != null) {
            looper.OnDataUnpackResult(checkID, 6, errorText);
        }
        unpackTasks.put(checkID, task);

        // The listener goes to the worker as a WeakReference, so extraction and polling do not
        // keep it alive.
        workHandler.sendMessage(workHandler.obtainMessage(2, checkID, checkID, new WeakReference<>(looper)));
    }

    private boolean moveExpansionFile(Expansion ex, String destParent) {
        // Moves a downloaded expansion file into destParent under its final name. Returns false
        // when there is no existing local file to move or when the rename fails.
        if (ex == null || !ex.isExist() || ex.localUri == null || !CommonUtils.fileExists(ex.localUri)) return false;

        //首先搜索是否有不是用此名字的同类文件，如果有则删除此文件
        if (!(ex.exname == null || ex.exname.isEmpty())) {
            // Files stored under the alternate names in exname are deleted first, so only one copy
            // of this expansion type stays in the directory.
            for (String fn : ex.exname) {
                String targetFile = destParent + File.separator + fn;
                CommonUtils.deleteFile(targetFile);
            }
        }

        //删除同名文件
        String destFileName = destParent + File.separator + ex.name;
        CommonUtils.deleteFile(destFileName);

        // localUri is a URI string and its path part is the source file.
        File source = new File(Uri.parse(ex.localUri).getPath());
        File dest = new File(destParent);
        if (!dest.exists()) {
            dest.mkdirs();
        }

        boolean result = source.renameTo(new File(destFileName));

        // File.delete removes a directory only when it is empty, so the source folder disappears
        // only if this was its last file.
        if (result) {
            //如果文件夹空了，则删除文件夹
            File dir = source.getParentFile();
            dir.delete();
        }

        return result;
    }

    /**
     * Result codes sent by this class: 0 on completion, 2 when the file is missing, 5 for a
     * duplicate checkID, 6 on open or extraction errors, 7 when no task is found, 8 when archive
     * validation fails.
     */
    public interface UnpackListener {
        void OnDataUnpackPercent(int checkID, int percent);

        void OnDataUnpackResult(int checkID, int result, String message);
    }

    /**
     * Result of an apk check; message is set only on failure paths.
     */
    public static class InstallCheckResult {
        public boolean success;
        public String message;

        public InstallCheckResult(boolean success) {
            this.success = success;
            this.message = null;
        }

        public InstallCheckResult(boolean success, String message) {
            this.success = success;
            this.message = message;
        }
    }

    /**
     * Codes sent by this class: 0 after the installer was launched, 9 and 14 from startInstall,
     * and 10 to 13, 15 and 16 from the worker's install branch.
     */
    public interface InstallCallback {
        void onInstallResult(int gameId, int code, String message);
    }

    /**
     * Public check that always parses the apk, whatever its size.
     */
    public static InstallCheckResult verifyApk(String packageName, String apkUri, int minVersionCode) {
        return verifyApkInternal(packageName, apkUri, minVersionCode, false);
    }

    /**
     * Checks the package name, file existence and the archive's own package name and versionCode;
     * the versionCode must equal the given value exactly, not just reach it.
     */
    private static InstallCheckResult verifyApkInternal(String packageName, String apkUri, int minVersionCode, boolean needsFileSize) {
        if (packageName == null || packageName.isEmpty()) {
            return new InstallCheckResult(false, "empty packageName");
        }

        if (apkUri == null || apkUri.isEmpty() || !CommonUtils.fileExists(apkUri)) {
            return new InstallCheckResult(false, "File not found, uri = " + apkUri);
        }

        //过大的安装包跳过解析校验
        if (needsFileSize) {
            // With needsFileSize, anything over 100 * 1024 * 1024 = 104,857,600 bytes passes
            // without parsing; a 150 MB apk returns success even if its name or version would not
            // match.
            long fileSize = CommonUtils.getFileSize(apkUri);
            if (fileSize > 100 * 1024 * 1024L) {
                return new InstallCheckResult(true);
            }
        }

        // The platform returns null when the archive cannot be parsed.
        PackageInfo info = AppContext.getInstance().
                getPackageManager().
                getPackageArchiveInfo(Uri.parse(apkUri).getPath(), PackageManager.GET_SIGNATURES);

        // Both branches give the same failure; the second also logs the path and size to help
        // diagnose unreadable files.
        if (info == null) {
            File file = CommonUtils.getFile(apkUri);
            if (file == null) {
                return new InstallCheckResult(false, "Get PackageInfo failed");
            } else {
                long fileSize = file.length();
                Logger.error(file.getAbsolutePath());
                Logger.error("file.exist = " + file.exists() + " apk file size = " + fileSize);
                return new InstallCheckResult(false, "Get PackageInfo failed");
            }
        }

        if (info.packageName == null || !info.packageName.equals(packageName)) {
            return new InstallCheckResult(false, "Package name not match, target = " + packageName + ", actual = " + info.packageName);
        }

        if (info.versionCode != minVersionCode) {
            return new InstallCheckResult(false, "Version code not match, target = " + minVersionCode + ", actual = " + info.versionCode);
        }

        return new InstallCheckResult(true);
    }


    /*
     * 返回已安装包的信息
     */
    public CommentItem getInstalledPackage(String packageName) {
        if (packageName == null) return null;
        return installedPackages.get(packageName);
    }

    /**
     * The certificate is parsed as X.509 and its re-encoded bytes are hashed with MD5 to hex; any
     * parse failure gives an empty string.
     */
    private String certToFingerprint(byte[] crtEncodeData) {
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            X509Certificate cert = (X509Certificate) cf
                    .generateCertificate(new ByteArrayInputStream(crtEncodeData));
            return CommonUtils.md5HexBytes(cert.getEncoded());
        } catch (Exception e) {
            return "";
        }
    }

    private String getSignatureFingerprint(PackageInfo info) {
        if (info == null) return "";

        // Only the first signature counts; with no signatures the fingerprint is empty.
        if (info.signatures != null && info.signatures.length > 0) {
            return certToFingerprint(info.signatures[0].toByteArray());
        }

        return "";
    }

    /**
     * Snapshot of one install request taken by startInstall and read by the worker and the package
     * notifications; installState is the only field changed afterwards, by onPackageRemoved.
     */
    static class PendingInstall {
        WeakReference<InstallCallback> callback;
        String fingerprint;
        int versionCode;

        String packageName;
        String apkPath;
        String dataPath;

        String gameName;
        GamePack gamePack;

        int gameId;
        int installState;

        private PendingInstall() {
        }
    }

    /**
     * Persisted form of an install's file locations, serialized with the one-letter JSON keys
     * below; unknown keys in stored JSON are skipped when reading.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class PackageRecord {
        @JsonProperty("p")
        String packageName = "";
        @JsonProperty("a")
        String apkPath = "";
        @JsonProperty("d")
        String dataPath = "";
        @JsonProperty("m")
        String fingerprint = "";
        @JsonProperty("v")
        int versionCode = 0;
    }

    /**
     * Must run before start, startInstall and unpackData: it sets the directories, starts the
     * "PackageManager" worker thread and opens the store.
     */
    public void init() {
        externalDir = Environment.getExternalStorageDirectory().toString();

        initObbDir();

        HandlerThread thread = new HandlerThread("PackageManager");
        thread.start();
        // The worker runs one message at a time in order: 1 performs an install request, 2 starts
        // extracting a data archive.
        workHandler = new Handler(thread.getLooper(),
                new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        switch (msg.what) {
                            case 1: {
                                // Install path: verify the apk, uninstall first for states 2, 3, 5
                                // and 6, otherwise check and move the expansion files and launch
                                // the system installer. Each failure reports a code through
                                // notifyInstallFailed.
                                PendingInstall v = (PendingInstall) msg.obj;
                                if (v.gamePack == null) { //非常規錯誤發生
                                    notifyInstallFailed(v, 9, "apk 信息不存在");
                                    return false;
                                }

                                // needsFileSize is true, so apks above 100 MiB skip parsing here.
                                InstallCheckResult installCheckResult = verifyApkInternal(v.packageName, v.apkPath, v.versionCode, true);
                                if (!installCheckResult.success) {
                                    notifyInstallFailed(v, 15, "apk 验证失败");
                                    return false;
                                }

                                // The uninstall returns immediately; onPackageRemoved later resets
                                // the state to 0 and reposts this message to do the actual
                                // install.
                                switch (v.installState) {
                                    case 2:
                                    case 3:
                                    case 5:
                                    case 6:
                                        uninstallPackage(v.packageName, true);
                                        return true;
                                    default:
                                        String obbPath = getObbPathFor(v.gamePack.mPackageName);
                                        // Both expansion files are confirmed present before either
                                        // is moved, so a missing patch fails with 13 without first
                                        // moving the main file.
                                        if (v.gamePack.isExpansionMode()) {
                                            Expansion ex = v.gamePack.expansion_main;
                                            if (expansionNeedsDownload(ex, obbPath)) {
                                                if (!(ex.localUri != null && CommonUtils.fileExists(ex.localUri))) {
                                                    notifyInstallFailed(v, 12, "");
                                                    return false;
                                                }
                                            }

                                            ex = v.gamePack.expansion_patch;
                                            if (expansionNeedsDownload(ex, obbPath)) {
                                                if (!(ex.localUri != null && CommonUtils.fileExists(ex.localUri))) {
                                                    notifyInstallFailed(v, 13, "");
                                                    return false;
                                                }
                                            }
                                        }

                                        // Only files that still need placing are moved; main
                                        // failures report 10, patch failures 11.
                                        if (v.gamePack.isExpansionMode()) {
                                            Expansion ex = v.gamePack.expansion_main;
                                            if (expansionNeedsDownload(ex, obbPath)) {
                                                if (!moveExpansionFile(ex, obbPath)) {
                                                    notifyInstallFailed(v, 10, "");
                                                    return false;
                                                }
                                            }

                                            ex = v.gamePack.expansion_patch;
                                            if (expansionNeedsDownload(ex, obbPath)) {
                                                if (!moveExpansionFile(ex, obbPath)) {
                                                    notifyInstallFailed(v, 11, "");
                                                    return false;
                                                }
                                            }
                                        }

                                        // apkPath is the local URI from the download and is handed
                                        // to the installer unchanged.
                                        Uri installPath = Uri.parse(v.apkPath);
                                        switch (v.installState) {
                                            case 0:
                                            case 1:
                                            case 4:
                                                try {
                                                    Intent intent = new Intent();
                                                    intent.setAction(Intent.ACTION_VIEW);
                                                    //installPath是本机上的apk全路径
                                                    intent.setDataAndType(installPath,
                                                            "application/vnd.android.package-archive");
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                                    AppContext.getInstance().startActivity(intent);
                                                } catch (Exception ex) {
                                                    notifyInstallFailed(v, 16, "");
                                                    return false;
                                                }

                                                break;
                                        }

                                        // Reports 0 only when the installer intent was started
                                        // without an exception.
                                        if (v.callback.get() != null) v.callback.get().onInstallResult(v.gameId, 0, "启动安装");
                                        // Reaching here means the installer was started (or no
                                        // launch was needed); the pending entry stays until the
                                        // platform reports the package.
                                        return false;
                                }
                            }

                            // Extraction path: look up the task, validate the archive, start
                            // extraction, then hand polling to unpackHandler.
                            case 2: {
                                WeakReference<UnpackListener> looper = (WeakReference<UnpackListener>) msg.obj;
                                int checkID = msg.arg1;

                                // A missing task answers with result 7 and clears the key so the
                                // checkID can be reused.
                                ZipFile task = unpackTasks.get(checkID);
                                if (task == null) {
                                    if (looper.get() != null) looper.get().OnDataUnpackResult(checkID, 7, "数据包文件不存在");

                                    unpackTasks.remove(checkID);
                                    return false;
                                }

                                // The archive is verified before it is unpacked. setRunInThread is
                                // only set after verification passes.
                                if (!task.isValidZipFile()) {
                                    if (looper.get() != null) looper.get().OnDataUnpackResult(checkID, 8, "数据包文件效验失败");

                                    unpackTasks.remove(checkID);
                                    return false;
                                } else {
                                    task.setRunInThread(true);
                                }

                                // Archives are extracted into the external storage root, so the
                                // entry paths inside the archive decide where files end up.
                                String dir = externalDir;
                                Logger.debug("data", "unzip=>" + dir);
                                try {
                                    // With setRunInThread(true), zip4j does the extraction on its
                                    // own thread and extractAll returns early; progress comes from
                                    // its monitor, which message 3 polls, first after 50 ms.
                                    task.extractAll(dir);
                                } catch (Exception ex) {
                                    if (looper.get() != null) looper.get().OnDataUnpackResult(checkID, 6, ex.getMessage());

                                    unpackTasks.remove(checkID);
                                    return false;
                                }

                                unpackHandler.sendMessageDelayed(unpackHandler.obtainMessage(3, checkID, checkID, looper), 50);
                                break;
                            }
                        }
                        return false;
                    }
                });
        try {
            // A database that fails to open leaves dataStore null, and the upload then runs without
            // caching.
            dataStore = AppDataStore.getInstance();
        } catch (Throwable ex) {
            EventTracker.getInstance().trackDatabaseError(ex.toString(), CommonUtils.getStackTraceLines(ex, 10));
        }
    }

    private void notifyInstallFailed(PendingInstall v, int errorCode, String message) {
        // The pending entry is dropped first so later package notifications do not act on a failed
        // request.
        pendingInstalls.remove(v.packageName);
        // getOrCreateGame is used here, while other paths use findGameByPackage, so a game object
        // exists for the download cancellation.
        Game g = GameDataManager.getInstance().getOrCreateGame(v.gameId);
        GameDownloadManager.getInstance().cancelDownload(g);

        if (v.callback.get() != null) v.callback.get().onInstallResult(v.gameId, errorCode, message);
    }

    /**
     * Counts only enabled entries; uninstalled packages that keep a disabled entry return false.
     */
    public boolean isPackageInstalled(String packageName) {
        if (!TextUtils.isEmpty(packageName)) {
            CommentItem item = installedPackages.get(packageName);
            return item != null && item.enabled;
        }
        return false;
    }

    //动态更新数据包列表
    private void scanInstalledPackages() {
        // Full scan run on an io thread by loadAll. Every installed package is rebuilt and marked
        // TYPE_IMAGE; entries of packages that are no longer installed are not removed here but
        // are handled by syncWithRealm.
        final PackageManager pm = AppContext.getInstance().
                getPackageManager();

        List<PackageInfo> packs = null;
        try {
            // On a RuntimeException the list stays null and the map is left untouched, but the
            // steps below still run.
            packs = pm.getInstalledPackages(PackageManager.GET_SIGNATURES);
        } catch (RuntimeException ex) {
        }

        if (packs != null) {
            packageLock.lock();
            for (PackageInfo p : packs) {
                CommentItem item = new CommentItem();
                item.setSubtitle(p.applicationInfo.loadLabel(pm).toString());
                item.setSelected((p.applicationInfo.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0);

                item.tag = p.applicationInfo.sourceDir;
                item.setTimestamp(new File(item.tag).length());

                item.setSummary(p.packageName);
                item.setUrl(p.versionName);
                // versionName may be null and is stored as "" instead.
                if (item.getUrl() == null) {
                    item.setUrl("");
                }
                item.setSortOrder(p.versionCode);
                item.setTitle(getSignatureFingerprint(p));

                item.enabled = true;

                Logger.debug("install", "(" + packs.size() + ")" + item.getSummary() + "=>" + item.tag + "(" + item.getSortOrder() + ")" + item.getTitle());

                installedPackages.put(item.getSummary(), item);
                // Every scanned entry starts marked for upload; syncWithRealm then unmarks those
                // whose cached copy is unchanged.
                item.type = CommentItem.TYPE_IMAGE;//default is need to uploaded
            }
            packageLock.unlock();
        }

        checkGoogleServices();
        GameDataManager.getInstance().updateApkStatuses();

        // The first completed scan posts "lpl" on RxBus from the main thread; the error action
        // swallows failures.
        if (!listLoaded) {
            listLoaded = true;
            Observable.just("lpl")
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<String>() {
                        @Override
                        public void call(String s) {
                            postToRxBus(s);
                        }

                        public void postToRxBus(String s) {
                            RxBus.get().post(s, new Object());
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            logError(throwable);
                        }

                        public void logError(Throwable throwable) {
                        }
                    });
        }

    }

    /**
     * The "download over Wi-Fi only" setting, as AppSettings loads or changes it.
     */
    public void setDownloadWifiOnly(boolean wifiOnly) {
        downloadWifiOnly = wifiOnly;
    }

    public boolean isGoogleInstalled() {
        return googleInstalled;
    }

    /**
     * True only when all four packages have enabled entries; it is recomputed after every full
     * scan and every single-package refresh.
     */
    private void checkGoogleServices() {
        googleInstalled = isPackageInstalled("com.google.android.gms") &&
                isPackageInstalled("com.android.vending") &&
                isPackageInstalled("com.google.android.gsf") &&
                isPackageInstalled("com.google.android.gsf.login");
        Logger.debug("install", "GOOGLE=" + googleInstalled);
    }

    /**
     * 读取dataStore中的缓存，标记需要上传的包，然后准备上传
     */
    private void syncWithRealm() {
        // Without a store every scanned entry stays marked, so the whole list is uploaded.
        if (dataStore == null) {
            uploadPending();
            return;
        }

        // The cached rows are read asynchronously and handled on the main thread. Each cached
        // package still installed is marked for upload only if needsUpdate reports a difference or
        // it is disabled; a cached package no longer installed is inserted disabled and marked, so
        // its removal is uploaded.
        dataStore.where(CommentItem.class).findAllAsync().asObservable().observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<QueryResults<CommentItem>>() {
                    @Override
                    public void call(QueryResults<CommentItem> commentItems) {
                        applyRealmResults(commentItems);
                    }

                    public void applyRealmResults(QueryResults<CommentItem> commentItems) {
                        packageLock.lock();
                        for (CommentItem item : commentItems) {
                            CommentItem ai = installedPackages.get(item.getSummary());
                            if (ai != null) {
                                if (item.needsUpdate(ai) || !ai.enabled) {
                                    ai.type = CommentItem.TYPE_IMAGE;
                                } else {
                                    ai.type = CommentItem.TYPE_DEFAULT;
                                }
                            } else {// 应用已卸载，但缓存中仍有记录，这里要走更新流程
                                item.enabled = false;
                                item.type = CommentItem.TYPE_IMAGE;
                                installedPackages.put(item.getSummary(), item);
                            }
                        }
                        packageLock.unlock();
                        uploadPending();
                    }
                });
    }

    /**
     * The scan and update-token load run on the io scheduler. onNext triggers syncWithRealm on the
     * main thread, and onCompleted, delivered after it, triggers loadRecords, so records are
     * pruned against the freshly scanned map.
     */
    private void loadAll() {
        rx.Observable.create(new Observable.OnSubscribe<Object>() {
            @Override
            public void call(Subscriber<? super Object> subscriber) {
                loadInBackground(subscriber);
            }

            public void loadInBackground(Subscriber<? super Object> subscriber) {
                scanInstalledPackages();

                GameDataManager.getInstance().loadUpdateToken();
                subscriber.onNext(new Object());
                subscriber.onCompleted();
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Object>() {
                    @Override
                    public void call(Object object) {
                        syncWithRealm();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        logError(throwable);
                    }

                    public void logError(Throwable throwable) {
                        Logger.error(throwable.toString());
                    }
                }, new Action0() {
                    @Override
                    public void call() {
                        loadRecords();
                    }
                });
    }

    /**
     * 建立上传结构
     */
    public AppListPayload buildUploadInfo() {
        // Builds a snapshot of every entry, marked or not, into snapshotBuilder and returns its
        // buffer.
        snapshotBuilder.clear();
        packageLock.lock();
        for (Map.Entry<String, CommentItem> item : installedPackages.entrySet()) {
            snapshotBuilder.offer(item.getValue());
        }
        packageLock.unlock();
        return snapshotBuilder.buffer;
    }

    //准备上传
    private void uploadPending() {
        // Each call resets the retry budget to 10 and queues the marked entries; queuing stops at
        // the first offer that returns false. An empty queue goes straight to loadUpdateToken.
        retryCount = 10;
        packageLock.lock();
        for (Map.Entry<String, CommentItem> item : installedPackages.entrySet()) {
            if (item.getValue().type == CommentItem.TYPE_IMAGE) {//必要上传
                if (!uploadQueue.offer(item.getValue())) break;
            }
        }
        packageLock.unlock();

        if (!uploadQueue.isEmpty()) {
            uploadAppInfo();
        } else {
            GameDataManager.getInstance().loadUpdateToken();
        }
    }

    private void uploadAppInfo() {
        // closed marks a request in flight. A call during one waits 3 seconds and tries again, so
        // the current batch is never sent twice concurrently.
        if (uploadQueue.closed) {
            Observable.timer(3000, TimeUnit.MILLISECONDS)
                    .subscribe(new Action1<Long>() {
                        @Override
                        public void call(Long aLong) {
                            retryUploadAfterDelay(aLong);
                        }

                        public void retryUploadAfterDelay(Long aLong) {
                            uploadAppInfo();
                        }
                    });
            return;
        }

        // Stops with loadUpdateToken once nothing is queued or the budget is spent. Example: 10
        // failures in a row bring retryCount from 10 to 0, and the next attempt stops here.
        if (uploadQueue.isEmpty() || retryCount == 0) {
            GameDataManager.getInstance().loadUpdateToken();
            return;
        }

        Logger.info("checkUpload");
        uploadQueue.closed = true;
        ApiService.getInstance().api.uploadAppInfo(uploadQueue.buffer)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        new Action1<Response>() {
                            @Override
                            public void call(Response response) {
                                onUploaded(response);
                            }

                            public void onUploaded(Response response) {
                                // On success the batch goes to the store and its entries are
                                // unmarked there.
                                saveAppInfoToCache();
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                onUploadFailed(throwable);
                            }

                            public void onUploadFailed(Throwable throwable) {
                                // Each failure spends one retry, reopens the queue and tries the
                                // same buffer again after 3 seconds.
                                retryCount--;
                                Logger.error("uploadAppInfo:" + throwable.toString() + " mRetryCount=" + retryCount);
                                uploadQueue.closed = false;

                                Observable.timer(3000, TimeUnit.MILLISECONDS)
                                        .subscribe(new Action1<Long>() {
                                            @Override
                                            public void call(Long aLong) {
                                                retryUploadAfterDelay(aLong);
                                            }

                                            public void retryUploadAfterDelay(Long aLong) {
                                                uploadAppInfo();
                                            }
                                        });
                            }
                        });
    }

    private void saveAppInfoToCache() {
        // Stores the uploaded batch and then prepares the next one. In every branch uploadPending
        // runs while closed is still true, so a non-empty follow-up batch first takes the 3-second
        // wait in uploadAppInfo.
        if (uploadQueue.isEmpty()) return;

        if (dataStore != null) {
            dataStore.executeTransactionAsync(new AppDataStore.Transaction() {
                        @Override
                        public void execute(AppDataStore dataStore) {
                            // Inside the store transaction, enabled entries are saved and rows of
                            // disabled ones are deleted by their package name in the summary
                            // field.
                            packageLock.lock();
                            for (AppListRequest.AppInfo ai : uploadQueue.buffer.apps) {
                                CommentItem ci = installedPackages.get(ai.packageName);
                                if (ci != null) {
                                    if (ci.enabled) {
                                        dataStore.saveOrUpdate(ci);
                                    } else {
                                        try {
                                            ci = dataStore.where(CommentItem.class).equalTo("summary", ai.packageName).findFirst();
                                            if (ci != null)  ci.deleteFromStore();
                                        } catch (Exception ex){
                                            Logger.error("realm error:" + ex.toString());
                                        }
                                    }
                                }
                            }
                            packageLock.unlock();
                        }
                    }, new AppDataStore.Transaction.OnSuccess() {
                        @Override
                        public void onSuccess() {
                            //将提交后产生变更的条目恢复为没有变更，
                            //如果有新的条目产生则等下次提交
                            packageLock.lock();
                            // After the write commits, uploaded enabled entries are unmarked and
                            // disabled ones leave the map; entries marked while the upload ran
                            // stay marked for the next pass.
                            for (AppListRequest.AppInfo ai : uploadQueue.buffer.apps) {
                                CommentItem ci = installedPackages.get(ai.packageName);
                                if (ci != null) {
                                    if (ci.enabled) {
                                        ci.type = CommentItem.TYPE_DEFAULT;
                                    } else {
                                        installedPackages.remove(ai.packageName);
                                    }
                                }
                            }
                            packageLock.unlock();

                            uploadQueue.clear();
                            uploadPending();
                            uploadQueue.closed = false;
                        }
                    }, new AppDataStore.Transaction.OnError() {
                        @Override
                        public void onError(Throwable throwable) {
                            Logger.error("saveAppInfo2Cache" + throwable.toString());
                            // A store error still clears the batch and requeues, so still-marked
                            // entries are sent again.
                            uploadQueue.clear();
                            uploadPending();
                            uploadQueue.closed = false;
                        }
                    }

            );
        } else {
            // Without a store the map is updated the same way as after a committed write.
            packageLock.lock();
            for (AppListRequest.AppInfo ai : uploadQueue.buffer.apps) {
                CommentItem ci = installedPackages.get(ai.packageName);
                if (ci != null) {
                    if (ci.enabled) {
                        ci.type = CommentItem.TYPE_DEFAULT;
                    } else {
                        installedPackages.remove(ai.packageName);
                    }
                }
            }
            packageLock.unlock();

            uploadQueue.clear();
            uploadPending();
            uploadQueue.closed = false;
        }
    }

    private void initObbDir() {
        // externalDir must already be set, as init does, or the path becomes relative.
        obbDir = externalDir + "/Android/obb/";
        ensureDir(obbDir);
    }

    public void resetLocalPackageList() {
        // After 20 ms on the main thread, every cached row is deleted and loadAll runs again; with
        // the cache empty, syncWithRealm unmarks nothing, so every installed package is uploaded
        // again.
        rx.Observable.timer(20, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Long>() {
                    @Override
                    public void call(Long aLong) {
                        resetLocalPackages(aLong);
                    }

                    public void resetLocalPackages(Long aLong) {
                        // This assumes dataStore opened in init; the cache is wiped and then
                        // everything is reloaded and uploaded again.
                        dataStore.executeTransactionAsync(
                                new AppDataStore.Transaction() {
                                    @Override
                                    public void execute(AppDataStore dataStore) {
                                        dataStore.where(CommentItem.class).findAll().deleteAll();
                                    }
                                }, new AppDataStore.Transaction.OnSuccess() {
                                    @Override
                                    public void onSuccess() {
                                        loadAll();
                                    }
                                }, new AppDataStore.Transaction.OnError() {
                                    @Override
                                    public void onError(Throwable error) {
                                        Logger.error("resetLocalPackagelist:" + error.toString());
                                    }
                                }
                        );
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        logError(throwable);
                    }

                    public void logError(Throwable throwable) {
                        Logger.error("resetLocalPackagelist error:" + throwable.toString());
                    }
                });
    }

    private void loadRecords() {
        // Records stored in settings are merged under recordLock; a package already recorded in
        // memory, for example by addRecord since launch, keeps its in-memory record.
        recordLock.lock();
        String str = AppSettings.getInstance().getDeleteApkInfo();
        Logger.info("delete:" + str);
        if (!CommonUtils.isEmpty(str)) {
            List<PackageRecord> ar = null;
            try {
                // Unreadable JSON is logged and leaves the in-memory records as they were.
                ar = ApiService.getInstance().mapper.readValue(str, ApiService.getInstance().mapper.getTypeFactory().constructParametrizedType(ArrayList.class, List.class, PackageRecord.class));
            } catch (IOException ex) {
                Logger.error(ex.toString());
            }
            if (ar != null) {
                for (PackageRecord pr : ar) {
                    if (!packageRecords.containsKey(pr.packageName)) packageRecords.put(pr.packageName, pr);
                }
            }
        }
        recordLock.unlock();

        // Pruning runs after a short timer on the io scheduler instead of in this callback.
        rx.Observable.timer(200, TimeUnit.MICROSECONDS)
                .subscribeOn(Schedulers.io())
                .subscribe(new Action1<Long>() {
                    @Override
                    public void call(Long aLong) {
                        pruneAfterDelay(aLong);
                    }

                    public void pruneAfterDelay(Long aLong) {
                        pruneRecords();
                    }
                });
    }

    private void removeRecord(String packageName) {
        recordLock.lock();
        // The records are saved again only when an entry was actually removed.
        boolean dc = packageRecords.containsKey(packageName);
        packageRecords.remove(packageName);
        recordLock.unlock();
        if (dc) saveRecords();
    }

    public void clearRecords() {
        // Clears every record and saves the empty list.
        recordLock.lock();
        packageRecords.clear();
        recordLock.unlock();
        saveRecords();
    }

    private void addRecord(PendingInstall ins) {
        if (ins == null) return;

        // A record with the same package name replaces the old one, so only the latest install of
        // a package is tracked.
        PackageRecord rec = new PackageRecord();
        rec.packageName = ins.packageName;
        rec.versionCode = ins.versionCode;
        rec.fingerprint = ins.fingerprint;
        rec.apkPath = ins.apkPath;
        rec.dataPath = ins.dataPath;

        recordLock.lock();
        packageRecords.put(rec.packageName, rec);
        recordLock.unlock();
        saveRecords();
    }

    private void saveRecords() {
        recordLock.lock();
        // The lock is reentrant, so this can run while a caller still holds recordLock. A
        // serialization failure leaves the stored value unchanged.
        List<PackageRecord> ar = new ArrayList<>();
        for (String key : packageRecords.keySet()) {
            PackageRecord rv = packageRecords.get(key);
            if (rv != null) ar.add(rv);
        }

        try {
            String records = ApiService.getInstance().mapper.writeValueAsString(ar);
            if (records != null) AppSettings.getInstance().setDeleteApkInfo(records);
        } catch (Exception ex) {
        }
        recordLock.unlock();
    }

    private void pruneRecords() {
        boolean save = false;
        recordLock.lock();
        // Keys are copied first so records can be removed during the walk without changing the map
        // being iterated.
        List<String> removeList = new ArrayList<>();
        for (String key : packageRecords.keySet()) {
            removeList.add(key);
        }

        for (String key : removeList) {
            PackageRecord pi = packageRecords.get(key);
            CommentItem item = installedPackages.get(key);
            // A package that is not installed, or only has a disabled entry, loses its record and
            // its files are not deleted.
            if (item == null || !item.enabled) {
                packageRecords.remove(key);
                save = true;
                continue;
            }

            // When the installed versionCode and signature match the record, the downloaded files
            // are no longer needed and are deleted. Example: record v5/X with installed v5/X
            // deletes both; installed v4 drops the record and keeps the files.
            if (pi.versionCode == item.getSortOrder() && item.getTitle().equals(pi.fingerprint)) {
                boolean removeApk = CommonUtils.deleteFileUri(pi.apkPath);
                boolean removeData = CommonUtils.deleteFileUri(pi.dataPath);
                // The record stays if either deletion fails, so the next launch tries again.
                if (removeApk && removeData) {
                    packageRecords.remove(key);
                    save = true;
                }
            } else {
                packageRecords.remove(key);
                save = true;
            }
        }
        removeList.clear();
        recordLock.unlock();

        if (save) saveRecords();
    }
}
