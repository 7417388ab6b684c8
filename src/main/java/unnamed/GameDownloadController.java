/*
 * Drives the action button for one game, turning the game's download, APK and data-package states
 * into an integer status and acting on that status when the button is clicked. setGame binds a
 * game, computes its first status and registers with DataControl. Later state changes arrive
 * through onStatusChanged, are posted to the handler, recomputed with computeStatus and reported
 * through StatusCallback and, when the value changed, StatusListener. Starting a download runs Rx
 * pipelines that pick a pack, apply prepareTransformer (paid-list refresh, payment and paid URL
 * fetch), then downloadTransformer (pack checks, space check, requirement and mobile-data
 * dialogs), and finish in completeAction. setGame must have bound a non-null game before the
 * DataControl or install callbacks arrive, because they send to the handler it creates.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.netease.bluebox.AppContext;
import com.netease.bluebox.R;
import com.netease.bluebox.activity.BaseActivity;
import com.netease.bluebox.api.ApiService;
import com.netease.bluebox.data.DataControl;
import com.netease.bluebox.data.Game;
import com.netease.bluebox.data.GamePack;
import com.netease.bluebox.download.Helpers;
import com.netease.bluebox.trace.TraceZone;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class GameDownloadController implements DownloadManager.InstallCallback, DataControl.DataListener {
    /**
     * Public flag. While true, updateStatus reports nothing and onActionClick cancels the download
     * instead of dispatching on status.
     */
    public boolean busy = false;
    /**
     * Latest code from computeStatus. The switch in onActionClick dispatches on it.
     */
    public int status = 0;
    public Game game;
    private StatusCallback statusCallback;
    /**
     * Held weakly so the controller does not keep the listener alive. Every use checks both the
     * reference and its referent for null.
     */
    private WeakReference<StatusListener> listenerRef;
    /**
     * Created in setGame. A message with what == 1 makes it recompute and report the status.
     */
    private Handler handler;
    TraceZone traceZone;
    Activity activity;
    /**
     * Previous reported status, compared in updateStatus to decide whether StatusListener hears of
     * a change.
     */
    private int lastStatus;
    /**
     * True while a paid-list or paid-URL request is in flight. startPackSelection returns at once
     * while it is set, so repeated clicks cannot start a second flow. It is cleared when a request
     * maps its result or when the error reporter's onCode runs.
     */
    private boolean paidRequestPending = false;
    /**
     * For paid games, refreshes the paid-game set, asks for payment if the game is still unpaid,
     * and on an io thread fetches the pack's paid URLs. Free games pass each step unchanged
     * through Observable.just.
     */
    Observable.Transformer prepareTransformer = new Observable.Transformer<GamePack, GamePack>() {
        @Override
        public Observable<GamePack> call(final Observable<GamePack> observable) {
            return observable
                    .flatMap(new Func1<GamePack, Observable<GamePack>>() {
                        @Override
                        public Observable<GamePack> call(final GamePack pack) {
                            // The flag is raised before the request so that a click during the
                            // wait is ignored.
                            if (game.isPaidGame) {
                                paidRequestPending = true;
                            }
                            return game.isPaidGame ? GameDataManager.getInstance().loadPaidGames().map(new Func1<Set<Integer>, GamePack>() {
                                @Override
                                public GamePack call(Set<Integer> integers) {
                                    paidRequestPending = false;
                                    return pack;
                                }
                            }) : Observable.just(pack);
                        }
                    })
                    .flatMap(new Func1<GamePack, Observable<GamePack>>() {
                        @Override
                        public Observable<GamePack> call(final GamePack pack) {
                            // This check runs after the paid list has been refreshed by the
                            // previous step. Only a paid game that is not yet paid goes through
                            // payment.
                            return game.isPaidGame && (!game.isPaid()) ? Observable.create(new Observable.OnSubscribe<GamePack>() {
                                @Override
                                public void call(final Subscriber<? super GamePack> subscriber) {
                                    PayManager.getInstance().startPay(game.id, (BaseActivity) activity, new PayManager.PayCallback() {
                                        @Override
                                        public void onSuccess() {
                                            // The pack is emitted before the game is recorded as
                                            // paid. Completion then ends this inner stream.
                                            subscriber.onNext(pack);
                                            GameDataManager.getInstance().addPaidGame(game.id);
                                            subscriber.onCompleted();
                                        }

                                        @Override
                                        public void onFailure(int i, String s) {
                                            // Failure completes without emitting, so nothing
                                            // downstream runs and no download starts. The code and
                                            // message are dropped.
                                            subscriber.onCompleted();
                                        }

                                        @Override
                                        public void onCancel() {
                                            // Cancelling is treated the same as failure: the flow
                                            // ends empty.
                                            subscriber.onCompleted();
                                        }
                                    });
                                }
                            }) : Observable.just(pack);
                        }
                    })
                    .observeOn(Schedulers.io())
                    .flatMap(new Func1<GamePack, Observable<GamePack>>() {
                        @Override
                        public Observable<GamePack> call(final GamePack pack) {
                            if (game.isPaidGame) {
                                paidRequestPending = true;
                            }
                            // Requests URLs for this game and this pack's mId, then stores them on
                            // the pack with setUrls before passing it on.
                            return game.isPaidGame ? ApiService.getInstance().api.getPaidGameUrl(game.id, pack.mId).map(new Func1<PaidInfo, GamePack>() {
                                @Override
                                public GamePack call(PaidInfo paidInfo) {
                                    paidRequestPending = false;
                                    pack.setUrls(paidInfo);
                                    return pack;
                                }
                            }) : Observable.just(pack);
                        }
                    });
        }
    };

    /**
     * Callers switch to the main thread before composing this, because each step may show a
     * dialog.
     */
    Observable.Transformer downloadTransformer = new Observable.Transformer<GamePack, GamePack>() {
        @Override
        public Observable<GamePack> call(Observable<GamePack> observable) {
            return observable.filter(new Func1<GamePack, Boolean>() {
                @Override
                public Boolean call(GamePack pack) {
                    // If the pack is rejected, a minimum-SDK error dialog is shown and the pack is
                    // filtered out. Otherwise the game's download flags are updated before the
                    // space check.
                    boolean success = game.setDownloadPack(pack);
                    if (!success) {
                        DialogHelper.showMessageDialog(AppContext.getInstance().getString(R.string.error_min_sdk), activity);
                    } else {
                        DownloadManager.getInstance().updateDownloadFlags(game, true, true);
                    }
                    return success;
                }
            }).filter(new Func1<GamePack, Boolean>() {
                @Override
                public Boolean call(GamePack pack) {
                    boolean enough = true;
                    // If the check throws, enough stays true and the download continues.
                    try {
                        enough = hasEnoughSpace(pack);
                    } catch (Throwable ignored) {
                        // a failed space check does not block the download
                    }

                    if (!enough) {
                        DialogHelper.showMessageDialog("存储空间不足", activity);
                    }
                    return enough;
                }
            }).doOnNext(new Action1<GamePack>() {
                @Override
                public void call(GamePack pack) {
                    // Informational only: the pipeline continues whether or not the dialog is
                    // dismissed. The dialog reads the game's download pack, not this argument.
                    showRequirementsDialog(pack, false);
                }
            }).flatMap(new Func1<GamePack, Observable<GamePack>>() {
                @Override
                public Observable<GamePack> call(GamePack pack) {
                    // Emits the pack only if there is a network. With no network, the stream ends
                    // empty and completeAction never runs.
                    return promptMobileData(pack);
                }
            });
        }
    };

    /**
     * Cancels any existing task for the game before starting a new one, so a fresh download
     * replaces the old state.
     */
    Action1 completeAction = new Action1<GamePack>() {
        @Override
        public void call(GamePack pack) {
            GameDownloadManager.getInstance().cancelDownload(game);
            GameDownloadManager.getInstance().startDownload(game, traceZone);
        }
    };

    /**
     * The context is cast to Activity, so passing any other Context throws ClassCastException
     * here.
     */
    public GameDownloadController(StatusCallback callback, Context c) {
        statusCallback = callback;
        activity = (Activity) c;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that calls this, which is the
     * thread calling setGame.
     */
    public Handler createHandler() {
        return new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Only what == 1 is handled. onStatusChanged and onInstallResult both send that
                // value.
                if (msg.what == 1) {
                    status = GameDownloadController.computeStatus(game);
                    updateStatus();
                }
            }
        };
    }

    // Maps the game's download, APK and data package states to a button status code.
    public static int computeStatus(Game game) {
        // A null game yields -1, which matches no branch in onActionClick.
        if (game == null)
            return -1;
        // APK status 4 overrides every other state and gives 1, which onActionClick treats as
        // launching the app.
        if (game.mDataStatus.getAPKStatus() == 4) {
            return 1;
        }

        // The default 4 survives for download statuses 1, 4 and 6. onActionClick pauses for that
        // value.
        int result = 4;
        switch (game.mDataStatus.getDownloadStatus()) {
            case 0: {
                // With download status 0, an unpaid paid game gives 17 whatever its APK status.
                // APK statuses 5 and 6 both map to 12.
                if (game.isPaidGame && !game.isPaid()) {
                    result = 17;
                } else if (game.mDataStatus.getAPKStatus() == 1) {
                    result = 2;
                } else if (game.mDataStatus.getAPKStatus() == 2) {
                    result = 9;
                } else if (game.mDataStatus.getAPKStatus() == 3) {
                    result = 10;
                } else if (game.mDataStatus.getAPKStatus() == 0) {
                    result = 0;
                } else if (game.mDataStatus.getAPKStatus() == 6) {
                    result = 12;
                } else if (game.mDataStatus.getAPKStatus() == 5) {
                    result = 12;
                } else
                    result = -1;
                break;
            }
            case 1:
            case 4:
            case 6: {
                break;
            }
            case 2: {
                result = 5;
                break;
            }
            case 3: {
                result = 6;
                break;
            }
            case 5: {
                result = 8;
                break;
            }
            case 7: {
                // With download status 7, the data-package status is checked first. Values 4 → 8
                // and 2 → 7, any other value except 0 and 3 → -1. Only for 0 or 3 does the APK
                // status decide: 2 or 3 → 11, 5 or 6 → 13, otherwise 3.
                if (game.mDataStatus.getDataPackageStatus() != 0
                        && game.mDataStatus.getDataPackageStatus() != 3) {
                    if (game.mDataStatus.getDataPackageStatus() == 4) {
                        result = 8;
                    } else if (game.mDataStatus.getDataPackageStatus() == 2) {
                        result = 7;
                    } else {
                        result = -1;
                    }
                } else if (game.mDataStatus.getAPKStatus() == 2
                        || game.mDataStatus.getAPKStatus() == 3) {
                    result = 11;
                } else if (game.mDataStatus.getAPKStatus() == 6
                        || game.mDataStatus.getAPKStatus() == 5) {
                    result = 13;
                } else {
                    result = 3;
                }
                break;
            }
            case 8: {
                result = 8;
                break;
            }
            default: {
                result = -1;
                break;
            }
        }

        // The beta overrides apply only when the result so far is 0. For example, mBetaStatus 1
        // with a non-null default pack turns 0 into 21, and a null default pack turns it into 16.
        if (game.mBetaStatus == 2 &&
                game.m_defaultPack == null && result == 0)
            result = 14;

        if (game.mBetaStatus == 1 && result == 0) {
            if (game.m_defaultPack == null) {
                result = 16;
            } else {
                result = 21;
            }
        }

        if (game.mBetaStatus == 3 && game.m_defaultPack == null &&
                result == 0)
            result = 15;

        // This runs last and only replaces 0 or 17, so beta results 14, 15, 16 and 21 are kept. A
        // reserved game gives 20, and an unreserved one gives 19.
        if (game.isReservationGame() &&
                (result == 0 || result == 17)) {
            if (AccountManager.isReservedGame(game.id))
                result = 20;
            else
                result = 19;
        }

        return result;
    }

    public void setGame(Game game) {
        // unbind drops the registration for any previous game first, so one controller never
        // listens to two games.
        unbind();
        this.game = game;
        if (this.game != null) {
            status = GameDownloadController.computeStatus(game);
            // Matching lastStatus to status means the first updateStatus calls the callback but
            // never fires onStatusChanged for the initial value.
            lastStatus = status;
            updateStatus();
            handler = createHandler();
            // Registers for the game's own data status. Its change events arrive in
            // onStatusChanged.
            DataControl.getInstance().registerListener(this, game.mDataStatus);
        }
    }

    public void unbind() {
        // The handler is kept. A late message then computes -1 from the null game, and
        // updateStatus returns early.
        DataControl.getInstance().unregisterListener(this);
        game = null;
    }

    public void updateStatus() {
        if (game == null || busy)
            return;
        // The callback hears every status. The listener below hears only changes, with the old and
        // new values.
        statusCallback.onStatusUpdate(status);
        // The local copy keeps the old value after the field is overwritten, for the change
        // notification.
        int lastStatus = this.lastStatus;
        this.lastStatus = status;
        if (lastStatus != status
                && listenerRef != null && listenerRef.get() != null) {
            listenerRef.get().onStatusChanged(this, lastStatus, status);
        }
    }

    public void onActionClick() {
        Logger.info("onclick");
        if (game == null)
            return;
        // While busy, a click cancels the download and stops listening to DataControl, rather than
        // acting on status.
        if (busy) {
            DataControl.getInstance().unregisterListener(this);
            if (game != null) {
                GameDownloadManager.getInstance().cancelDownload(game);
            }
            if (listenerRef != null && listenerRef.get() != null) {
                listenerRef.get().onCancelled(this);
            }
            return;
        }

        // Statuses 7, 14, 15 and 16 have no branch, so clicking in those states does nothing.
        switch (status) {
            case 0:
            case 17:
            case 21: {
                startPackSelection();
                break;
            }
            case 1: {
                // Status 1 comes only from APK status 4. It launches the default package name
                // through the activity.
                Utils.launchApp(game.GetDefaultPackageName(), activity);
                break;
            }
            case 2:
            case 10:
            case 12: {
                downloadDefaultPack();
                break;
            }
            case 3:
            case 11:
            case 13: {
                // Passes this controller as the install callback, so the outcome arrives in
                // onInstallResult.
                DownloadManager.getInstance().startInstall(game, this);
                break;
            }
            case 4: {
                GameDownloadManager.getInstance().pauseDownload(game);
                break;
            }
            case 5:
            case 18: {
                startDownloadChecked();
                break;
            }
            case 6: {
                GameDownloadManager.getInstance().pauseDownload(game);
                break;
            }
            case 8: {
                // Download statuses 5 and 8 restart the main pack download. Otherwise, as with
                // download status 7 and data-package status 4, the downloaded data is unpacked.
                if (game.mDataStatus.getDownloadStatus() != 5 &&
                        game.mDataStatus.getDownloadStatus() != 8) {
                    game.unpackData();
                } else {
                    downloadMainPack();
                }
                break;
            }
            case 9: {
                downloadDefaultPack();
                break;
            }
            case 19: {
                AccountManager.addReservation(game.id);
                break;
            }
            case 20: {
                AccountManager.removeReservation(game.id);
                break;
            }
        }
    }

    @Override
    public void onStatusChanged(DataControl.DataStatus dataStatus) {
        // Posts instead of recomputing directly, so the status is recomputed and reported on the
        // handler's thread.
        Message message = Message.obtain();
        message.what = 1;
        handler.sendMessage(message);
    }

    @Override
    public void onInstallResult(int code1, int code2, String s) {

        // Codes 12–15 and 16 refresh the status and show different toasts. Any other code is
        // ignored.
        switch (code2) {
            case 12:
            case 13:
            case 14:
            case 15: {
                handler.sendEmptyMessage(1);
                ToastUtils.show(activity, "安装包损坏,请重新下载");
                break;
            }
            case 16: {
                handler.sendEmptyMessage(1);
                ToastUtils.show(activity, "系统安装服务异常，安装失败。");
            }
        }

    }

    protected void startDownloadChecked() {
        // Does nothing if the game has no download pack.
        if (game.m_downloadPack != null) {
            if (!LoginChecker.isNetworkAvailable(activity)) {
                ToastUtils.showNoNetwork(activity);
            } else if (LoginChecker.isWifiConnected(activity) || (game.m_downloadPack.downloadflag & 0x200) == 0) {
                GameDownloadManager.getInstance().resumeDownload(game);
            } else {
                View.OnClickListener go = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clears the bit, saves the pack and updates the task before resuming, so
                        // later resumes on mobile data do not ask again.
                        game.m_downloadPack.downloadflag &= ~0x200;
                        GameDownloadManager.getInstance().saveDownloadPack(game);
                        GameDownloadManager.getInstance().getTask(game.id).update(true, true);
                        GameDownloadManager.getInstance().resumeDownload(game);
                    }
                };
                // Declining leaves the download paused and the bit set.
                View.OnClickListener skip = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                };
                DialogHelper.showTwoButtonDialog(activity, "您当前正在使用移动流量,下载可能会产生流量费用,是否下载？", "立即下载",
                        go, "暂不下载", skip, true);
            }
        }
    }

    /**
     * Compares the pack's sizes with the free space on the download path, the OBB path and
     * external storage, using the flag bits to decide which parts count.
     */
    public static boolean hasEnoughSpace(GamePack pack) {
        File file = new File(AppSettings.getInstance().getDownloadPath());
        File obb = new File(ConfigManager.obbPath);
        File sdcard = Environment.getExternalStorageDirectory();
        // Creates the download directory first, so the free-space query reads a real location.
        if (!file.exists()) {
            CommonUtils.ensureDirectory(file.getAbsolutePath());
        }

        long freeSpace = Helpers.getAvailableBytes(file);
        long freeObbSpace = Helpers.getAvailableBytes(obb);
        long freeSdSpace = Helpers.getAvailableBytes(sdcard);
        // When the download path lies on external storage, the whole download size must also fit
        // there.
        if (AppSettings.getInstance().getDownloadPath().startsWith(sdcard.getAbsolutePath())) {
            if (pack.getDownloadSize() > freeSdSpace) {
                return false;
            }
        }
        // Bits 1 and 2 count the APK and data against the download path, and bits 4 and 8 count
        // the two expansion files against the OBB path. For example, flags 5 with a 100 MB APK and
        // a 500 MB main expansion need 100 MB free on the download path and 500 MB on the OBB
        // path.
        long apkbytes = (pack.downloadflag & 1) != 0 ? pack.mApkSize.intValue() : 0;
        long databytes = (pack.downloadflag & 2) != 0 ? pack.mDataSize : 0;
        long obb1bytes = (pack.downloadflag & 4) != 0 ?
                pack.expansion_main.size : 0;
        long obb2bytes = (pack.downloadflag & 8) != 0 ?
                pack.expansion_patch.size : 0;
        return apkbytes + databytes <= freeSpace && obb1bytes + obb2bytes <= freeObbSpace;
    }

    private void downloadDefaultPack() {
        // Runs the default pack through the paid steps on io, then the download checks on the main
        // thread. Errors go to ActivityErrorReporter.
        Observable.just(game.m_defaultPack)
                .observeOn(Schedulers.io())
                .compose(prepareTransformer)
                .observeOn(AndroidSchedulers.mainThread())
                .compose(downloadTransformer)
                .subscribe(completeAction, new ActivityErrorReporter(activity));
    }

    private void downloadMainPack() {
        // Skips prepareTransformer and runs on the caller's thread. Errors are swallowed by the
        // empty handler.
        Observable.just(game.m_downloadPack)
                .compose(downloadTransformer)
                .subscribe(completeAction, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable error) {
                    }
                });
    }

    private void startPackSelection() {
        // Ignores the click while a paid request is pending, so one flow runs at a time.
        if (paidRequestPending)
            return;

        Observable.just(game)
                .map(new Func1<Game, TreeMap<Integer, GamePack>>() {
                    @Override
                    public TreeMap<Integer, GamePack> call(Game game) {
                        return game.mPacks;
                    }
                })
                .filter(new Func1<TreeMap<Integer, GamePack>, Boolean>() {
                    @Override
                    public Boolean call(TreeMap<Integer, GamePack> objs) {
                        Boolean valid = true;
                        // With no packs, a dialog is shown and the stream ends, so nothing after
                        // this filter runs.
                        if (objs.size() == 0) {
                            DialogHelper.showMessageDialog("没有找到适合你机型的安装包", activity);
                            valid = false;
                        }
                        return valid;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(new Func1<TreeMap<Integer, GamePack>, Observable<GamePack>>() {
                    @Override
                    public Observable<GamePack> call(TreeMap<Integer, GamePack> objs) {
                        Observable<GamePack> result;
                        // A single pack is used directly. Two or more open the chooser dialog,
                        // which is why this step runs on the main thread.
                        switch (objs.size()) {
                            case 1: {
                                // Takes the only key from the TreeMap's key set to fetch its pack.
                                Integer key = objs.keySet().toArray(new Integer[1])[0];
                                result = Observable.just(objs.get(key));
                                break;
                            }
                            default: {
                                result = showPackChooser();
                                break;
                            }
                        }
                        return result;
                    }
                })
                .filter(new Func1<GamePack, Boolean>() {
                    @Override
                    public Boolean call(GamePack o) {
                        Boolean valid = true;
                        // Packs whose SDK requirement the device fails are dropped after a dialog.
                        if (!o.isSupportSdkVersion()) {
                            valid = false;
                            DialogHelper.showMessageDialog(AppContext.getInstance().getString(R.string.error_min_sdk), activity);
                        }
                        return valid;
                    }
                })
                .observeOn(Schedulers.io())
                .compose(prepareTransformer)
                .observeOn(AndroidSchedulers.mainThread())
                .compose(downloadTransformer)
                .subscribe(completeAction, new ActivityErrorReporter(activity) {
                    @Override
                    public void onCode(int error) {
                        // Resetting the flag on error keeps a failed paid request from blocking
                        // every later click.
                        paidRequestPending = false;
                        Logger.d("error");
                    }
                });
    }

    protected Observable<GamePack> showPackChooser() {
        // Emits the tapped pack, then completes. If the dialog is dismissed without a tap, nothing
        // is emitted and the pipeline waits.
        return Observable.create(new Observable.OnSubscribe<GamePack>() {

            @Override
            public void call(final Subscriber<? super GamePack> subscriber) {
                subscriber.onStart();
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                View dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_lists, null);
                builder.setView(dialogView);
                TextView titleView = (TextView) dialogView.findViewById(R.id.dialog_title);
                titleView.setText("点击直接下载");
                ListView list = (ListView) dialogView.findViewById(R.id.dialog_pack_list);
                final AlertDialog dialog = builder.create();
                // The adapter is built from game.mPacks. The tapped row's pack is read back from
                // the adapter by its position.
                list.setAdapter(new PackListAdapter(activity, game.mPacks, null));
                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        PackListAdapter adapter = (PackListAdapter) parent.getAdapter();
                        GamePack pack = adapter.getPackAt(position);
                        subscriber.onNext(pack);
                        subscriber.onCompleted();
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });
    }

    private Observable<GamePack> promptMobileData(final GamePack pack) {
        return Observable.create(new Observable.OnSubscribe<GamePack>() {
            @Override
            public void call(final Subscriber<? super GamePack> subscriber) {
                subscriber.onStart();
                // With no network, the stream completes empty after a toast, so no download
                // starts.
                if (!LoginChecker.isNetworkAvailable(activity)) {
                    ToastUtils.showNoNetwork(activity);
                    subscriber.onCompleted();
                } else if (LoginChecker.isWifiConnected(activity)) {
                    subscriber.onNext(pack);
                    subscriber.onCompleted();
                } else {

                    View.OnClickListener go = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Clearing bit 0x200 lets the download proceed on mobile data.
                            // startDownloadChecked checks the same bit.
                            pack.downloadflag &= ~0x200;
                            subscriber.onNext(pack);
                            subscriber.onCompleted();
                        }
                    };

                    View.OnClickListener skip = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The second button also emits the pack but leaves bit 0x200 as it is,
                            // so startDownloadChecked asks again before resuming on mobile data.
                            subscriber.onNext(pack);
                            subscriber.onCompleted();
                        }
                    };

                    DialogHelper.showTwoButtonDialog(activity, "您当前正在使用移动流量,下载可能会产生流量费用,是否下载？", "立即下载",
                            go, "加入下载队列", skip, true);
                }
            }
        });
    }

    protected void showRequirementsDialog(GamePack pack, boolean recheck) {
        // Builds an HTML message from the game's download pack, one line per requirement, joined
        // with <br>. The pack argument is not read.
        List<String> tags = game.m_downloadPack.mTags;
        String message = "";
        boolean strong = false;
        if (game.m_downloadPack.mIsNeedVPN) {
            if (!message.isEmpty()) {
                message += "<br>";
            }
            message += "· 该游戏需要<font color=\"#00b4b4\">网络优化</font>才能正常游戏";
            // Only the mIsNeedVPN and the two Google tag checks set strong, which switches the
            // dialog to its two-button layout.
            strong = true;
        }
        if (tags != null && tags.contains("need_gp_st")
                && !DownloadManager.getInstance().isGoogleInstalled()) {
            if (!message.isEmpty()) {
                message += "<br>";
            }
            message += "· 该游戏需要<font color=\"#00b4b4\">谷歌框架</font>才能正常游戏";
            strong = true;
        }

        if (tags != null && tags.contains("need_gp_account") && !DownloadManager.getInstance().isGoogleInstalled()) {
            if (!message.isEmpty()) {
                message += "<br>";
            }
            message += "· 该游戏需要<font color=\"#00b4b4\">谷歌账号</font>才能正常游戏";
            strong = true;
        }
        if (tags != null && tags.contains("need_controller")) {
            if (!message.isEmpty()) {
                message += "<br>";
            }
            message += "· 该游戏需要<font color=\"#00b4b4\">游戏手柄</font>才能正常游戏";
        }
        // The compatibility line is added once: either for the bad_compatibility tag, or, without
        // that tag, when the pack's OpenGL version exceeds the device's.
        if (tags != null && tags.contains("bad_compatibility")) {
            if (!message.isEmpty()) {
                message += "<br>";
            }
            message += "· 该游戏<font color=\"#00b4b4\">兼容性较差</font>，部分机型无法游戏";
        } else if (game.m_downloadPack.mOpenglVersion > DeviceInfo.getGlEsVersionCode()) {

            if (!message.isEmpty()) {
                message += "<br>";
            }
            message += "· 该游戏<font color=\"#00b4b4\">兼容性较差</font>，部分机型无法游戏";
        }

        if (game.m_downloadPack.mWarningMsg != null &&
                !game.m_downloadPack.mWarningMsg.isEmpty()) {
            if (!message.isEmpty()) {
                message += "<br>";
            }
            message += "· " + game.m_downloadPack.mWarningMsg;
        }

        // Nothing is shown when there is no message, or when recheck is true, in which case the
        // message is only built.
        if (message.isEmpty() || recheck) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        View dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_tip, null);
        builder.setView(dialogView);
        builder.setCancelable(true);
        final AlertDialog dialog = builder.create();
        // The dialog is shown before its views are filled. Html.fromHtml renders the font colours
        // in the message.
        dialog.show();
        TextView titleView = (TextView) dialogView.findViewById(R.id.dialog_title);
        if (titleView != null) {
            titleView.setText(Html.fromHtml(message));
        }

        if (strong) {
            Button singleBtn = (Button) dialogView.findViewById(R.id.dialog_single_btn);
            if (singleBtn != null) {
                singleBtn.setVisibility(View.GONE);
            }

            // In the strong case, the button group replaces the single button. Both of its buttons
            // only dismiss the dialog.
            dialogView.findViewById(R.id.dialog_btns_group).setVisibility(View.VISIBLE);
            Button okBtn = (Button) dialogView.findViewById(R.id.dialog_positive_btn);
            okBtn.setText("知道了");
            okBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            Button assistantBtn = (Button) dialogView.findViewById(R.id.dialog_negative_btn);
            assistantBtn.setText("查看辅助工具");
            assistantBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

        } else {
            // Otherwise, only the single button is shown, and it dismisses the dialog.
            dialogView.findViewById(R.id.dialog_btns_group).setVisibility(View.GONE);

            Button okBtn = (Button) dialogView.findViewById(R.id.dialog_single_btn);
            okBtn.setVisibility(View.VISIBLE);
            okBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }
    }

    /**
     * Receives every status that updateStatus reports while a game is bound and busy is false.
     */
    public interface StatusCallback {
        void onStatusUpdate(int status);
    }

    /**
     * Receives only status changes, with the old and new codes, and the cancellation made by a
     * busy click.
     */
    public interface StatusListener {
        void onStatusChanged(GameDownloadController controller, int lastStatus, int statusChanged);

        void onCancelled(GameDownloadController controller);
    }
}
