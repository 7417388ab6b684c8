/*
 * Holds the app's shared in-memory game state as a single instance and pushes changes to
 * interested screens. Network calls through ApiService update that state (favorite, paid and
 * updatable games, messages, the current user). Results reach DataListener objects as typed
 * messages posted to a Handler, or reach SubscriptionGroup listeners through dispatch. The games
 * map and the listener list are each locked on themselves, and listeners are held weakly. init
 * must run before anything that dispatches, since it creates the handler and wires the throttle
 * that carries loadUpdateToken's trigger into fetchMyUpdateGames.
 */
package unnamed;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.netease.bluebox.AppContext;
import com.netease.bluebox.api.ApiService;
import com.netease.bluebox.api.ListResponse;
import com.netease.bluebox.api.Request;
import com.netease.bluebox.api.Response;
import com.netease.bluebox.data.GAMessage;
import com.netease.bluebox.data.Game;
import com.netease.bluebox.data.GamePack;
import com.netease.bluebox.data.User;
import com.netease.bluebox.domain.model.CommentInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.functions.Func2;
import rx.schedulers.Schedulers;

/**
 * 在下载/安装/卸载等事件之后，游戏相关数据状态需要更新，回调的控制也由本类接管
 */
public class GameDataManager {
    /**
     * Created lazily on the first getInstance call and never reset afterwards.
     */
    private static GameDataManager instance = null;
    /**
     * Set only in init, and dispatchPayload and dispatchBundle post to it, so init must run first.
     * Message what 0 means delivery with a Bundle only, and what 1 means delivery with a payload;
     * in both the data type travels in arg1.
     */
    private Handler handler;

    /**
     * Guarded by synchronizing on the map itself; getOrCreateGame reads and inserts under the
     * lock.
     */
    public final HashMap<Integer, Game> gamesById = new HashMap<>(); // 所有游戏的缓存

    /**
     * Player stats set through setRole. reset puts it back to null, which is what hasRole reports.
     */
    private PlayerStats role;


    /**
     * Appends to the ordered list and indexes each server by serverId. The list is not
     * de-duplicated: adding two servers with id 7 keeps both in the list, while getServerById(7)
     * returns the later one. Null input is ignored.
     */
    public void addServers(ArrayList<ServerInfo> newServers) {
        if (newServers != null) {
            this.servers.addAll(newServers);
            for (ServerInfo serverInfo : newServers) {
                this.serversById.put(serverInfo.serverId, serverInfo);
            }
        }
    }

    /**
     * Clears only the server, item and role cache. Games, listeners, my-games data and paid ids
     * are left as they are.
     */
    public void reset() {
        servers.clear();
        serversById.clear();
        items.clear();
        itemsByKey.clear();
        role = null;
    }

    public boolean isServerListEmpty() {
        return servers.isEmpty();
    }

    /**
     * Builds a new list on each call, in list order, so index i matches getServerIdAt(i) and
     * getServerNameAt(i).
     */
    public ArrayList<String> getServerNames() {
        ArrayList<String> serverNames = new ArrayList<>();
        for (ServerInfo serverInfo : servers) {
            serverNames.add(serverInfo.serverName);
        }
        return serverNames;
    }

    /**
     * Out-of-range positions, including negative ones, give 0 instead of throwing, so 0 also
     * serves as the not-found value.
     */
    public int getServerIdAt(int pos) {
        if (pos >= 0 && pos < servers.size()) {
            return servers.get(pos).serverId;
        }
        return 0;
    }

    /**
     * Same bounds rule as getServerIdAt, returning null when the position is out of range.
     */
    public String getServerNameAt(int pos) {
        if (pos >= 0 && pos < servers.size()) {
            return servers.get(pos).serverName;
        }
        return null;
    }

    public ServerInfo getServerById(int serverId) {
        return serversById.get(serverId);
    }

    public void setRole(PlayerStats role) {
        this.role = role;
    }

    public PlayerStats getRole() {
        return this.role;
    }

    public boolean hasRole() {
        return this.role != null;
    }

    /**
     * Clears the list and its index together, so the de-duplication in addItems starts fresh.
     */
    public void clearItems() {
        items.clear();
        itemsByKey.clear();
    }

    /**
     * De-duplicates on space. An item whose space is already indexed, whether from an earlier call
     * or earlier in the same list, is dropped, so the first one kept wins. p must not be null.
     */
    public void addItems(List<BattleStats> p) {
        for (BattleStats item : p) {
            if (itemsByKey.get(item.space) == null) {
                items.add(item);
                itemsByKey.put(item.space, item);
            }
        }
    }

    /**
     * Returns null for any position outside the list.
     */
    public BattleStats getItemAt(int pos) {
        if (pos >= 0 && pos < items.size()) {
            return items.get(pos);
        }
        return null;
    }

    /**
     * The key is the item's space value, as indexed by addItems.
     */
    public BattleStats getItemByKey(String key) {
        return itemsByKey.get(key);
    }

    public boolean isItemListEmpty() {
        return items.isEmpty();
    }

    public int getItemCount() {
        return items.size();
    }

    private ArrayList<ServerInfo> servers = new ArrayList<>();
    private Map<Integer, ServerInfo> serversById = new HashMap<>();
    private ArrayList<BattleStats> items = new ArrayList<>();
    private Map<String, BattleStats> itemsByKey = new HashMap<>();

    private GameDataManager() {
    }

    public static GameDataManager getInstance() {
        if (instance == null) {
            instance = new GameDataManager();
        }
        return instance;
    }

    /**
     * A failure to get the AppDataStore is logged and swallowed, leaving cacheStore null while the
     * rest of init still runs. Each call builds a new handler and adds another throttle
     * subscription on refreshTrigger.
     */
    public void init() {
        try {
            cacheStore = AppDataStore.getInstance();
        } catch (Throwable t) {
            Logger.error("init:" + t.toString());
        }

        HandlerThread thread = new HandlerThread("datamanager");
        thread.start();

        // Delivery is chosen by what: 0 calls onDataChanged and 1 calls onDataChangedWithPayload.
        // In both cases only entries whose type equals arg1 and whose listener is still reachable
        // are called.
        handler = new Handler() {
            @SuppressWarnings("unchecked")
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                switch(msg.what) {
                    case 0:
                    // Matches are copied out under the lock and called after it is released, so a
                    // callback that adds or removes listeners does not disturb the iteration.
                    ArrayList<ListenerEntry> bundleEntries = new ArrayList<>();
                    synchronized (listeners) {
                        for (final ListenerEntry entry : listeners) {
                            if (entry.listenerRef.get() != null && entry.type == msg.arg1) {
                                bundleEntries.add(entry);
                            }
                        }
                    }

                    for (final ListenerEntry entry : bundleEntries) {
                        // Read again because the listener may have been collected after the copy
                        // was made.
                        if (entry.listenerRef.get() != null) {
                            entry.listenerRef.get().onDataChanged(msg.arg1, msg.getData());
                        }
                    }
                    break;
                    // Same copy-then-call pattern as case 0, passing msg.obj as the payload.
                    // Entries are also null-checked here.
                    case 1:
                    ArrayList<ListenerEntry> entries = new ArrayList<>();
                    synchronized (listeners) {
                        for (final ListenerEntry entry : listeners) {
                            if (entry != null && entry.listenerRef.get() != null && entry.type == msg.arg1) {
                                entries.add(entry);
                            }
                        }
                    }

                    for (final ListenerEntry entry : entries) {
                        if (entry != null && entry.listenerRef.get() != null) {
                            entry.listenerRef.get().onDataChangedWithPayload(msg.arg1, msg.obj, msg.getData());
                        }
                    }
                    break;
                }
            }
        };

        setupRefreshThrottle();
    }

    /**
     * Holds the games lock for the whole pass. While updateApkStatus runs on each cached game,
     * getOrCreateGame and the other lock users wait.
     */
    public void updateApkStatuses() {
        synchronized (gamesById) {
            for (Integer gameId: gamesById.keySet()) {
                gamesById.get(gameId).updateApkStatus();
            }
        }
    }

    /**
     * The lookup and the insert happen under one lock, so two threads asking for the same new id
     * get the same Game. A newly created Game carries only its id until something fills it.
     */
    public Game getOrCreateGame(int gameId) {
        if (gamesById == null) {
            return null;
        }

        Game game;
        synchronized (gamesById) {
            game = gamesById.get(gameId);
            if (game == null) {
                game = new Game();
                game.id = gameId;
                gamesById.put(gameId, game);
            }
        }
        return game;
    }

    /**
     * Searches every cached game, checking its packs before its download pack. The first match in
     * HashMap iteration order is returned, so if two games list the same package, which one comes
     * back is unspecified. The isEmpty check before taking the lock is a quick exit, and null is
     * returned when nothing matches.
     */
    public Game findGameByPackage(String packName) {
        Game entryValue = null;
        if ((gamesById != null) && !gamesById.isEmpty()) {
            synchronized (gamesById) {
                if (!gamesById.entrySet().isEmpty()) {
                    for (Map.Entry<Integer, Game> entry : gamesById.entrySet()) {
                        entryValue = entry.getValue();
                        if (entryValue.mPacks != null) {
                            for (Map.Entry<Integer, GamePack> entryPack : entryValue.mPacks.entrySet()) {
                                if (entryPack.getValue().mPackageName.equals(packName)) {
                                    return entryValue;
                                }
                            }
                        }

                        if (entryValue.m_downloadPack != null) {
                            if (entryValue.m_downloadPack.mPackageName.equals(packName)) {
                                return entryValue;
                            }
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Callbacks arrive later through the handler, after the dispatch call has returned. Here
     * onDataChanged is used only on failure paths, and onDataChangedWithPayload carries the result
     * object.
     */
    public interface DataListener {
        public void onDataChangedWithPayload(int dataType, Object payload, Bundle extra);
        public void onDataChanged(int dataType, Bundle extra);
    }

    /**
     * Pairs a data type with a weakly held listener, so registering does not keep the listener
     * alive. Once the listener is collected, its entry is skipped on delivery and pruned on the
     * next dispatch or removeListener.
     */
    class ListenerEntry {
        private int type;
        private WeakReference<DataListener> listenerRef;

        ListenerEntry(int type, DataListener listener) {
            this.type = type;
            this.listenerRef = new WeakReference<>(listener);
        }
    }

    /**
     * Guarded by synchronizing on itself. It may hold the same listener more than once, under
     * different types.
     */
    private final ArrayList<ListenerEntry> listeners = new ArrayList<>();
    /**
     * Prunes dead entries, then queues a what=1 message with the type in arg1 and the payload in
     * obj. Listeners run when the handler processes that message, not inside this call.
     */
    private void dispatchPayload(int type, Object payload, Bundle data) {
        // the dead reference will be cleared here
        synchronized (listeners) {
            for (int i = 0; i < listeners.size(); ) {
                if (listeners.get(i).listenerRef.get() == null) {
                    listeners.remove(i);
                } else {
                    i++;
                }
            }
        }

        Message msg = handler.obtainMessage(1, type, 0, payload);
        msg.setData(data);
        handler.sendMessage(msg);
    }

    /**
     * Prunes the same way, then queues a what=0 message. The type is also placed in arg2, but the
     * handler reads only arg1.
     */
    private void dispatchBundle(int type, Bundle data) {
        synchronized (listeners) {
            for (int i = 0; i < listeners.size(); ) {
                if (listeners.get(i).listenerRef.get() == null) {
                    listeners.remove(i);
                } else {
                    i++;
                }
            }
        }

        Message msg = handler.obtainMessage(0, type, type);
        msg.setData(data);
        handler.sendMessage(msg);
    }

    /**
     * Removes every entry for this listener whatever its type, along with any entry whose listener
     * has been collected. The index advances only when an entry stays, so removals do not skip the
     * next element.
     */
    public void removeListener(DataListener listener) {
        synchronized (listeners) {
            for (int i = 0; i < listeners.size(); ) {
                if (listeners.get(i).listenerRef.get() != null && listeners.get(i).listenerRef.get() != listener) {
                    i++;
                } else {
                    listeners.remove(i);
                }
            }
        }
    }

    /**
     * Ignores a repeat of the same listener object with the same type, so each pair is held once.
     * The same listener can still register for other types.
     */
    public void addListener(int type, DataListener listener) {
        synchronized (listeners) {
            for (int i = 0; i < listeners.size(); i++) {
                ListenerEntry entry = listeners.get(i);
                if (entry.listenerRef.get() == listener && type == entry.type) {
                    return;
                }
            }
            listeners.add(new ListenerEntry(type, listener));
        }
    }

    /**
     * On success, sets the current user, subscribes push for the user id when logged in, and then
     * sends data type 102 with the User as payload. On failure it sends 102 through onDataChanged
     * with no payload, so listeners tell the two outcomes apart by which callback fires. Both run
     * on the main thread.
     */
    public void loadMyUserInfo() {
        ApiService.getInstance()
                .api
                .getMyUserInfo()
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Object>() {
                    @Override
                    public void call(Object o) {
                        handleUser((User) o);
                    }

                    public void handleUser(User user) {
                        AccountManager.setCurrentUser(user);
                        if (AccountManager.isLoggedIn()) {
                            PushRegistry.getInstance().subscribeTopic(String.valueOf(AccountManager.getCurrentUserId()));
                        }
                        dispatchPayload(102, user, null);
                    }
                }, new SilentErrorReporter() {
                    @Override
                    public void onCode(int code) {
                        GameDataManager.this.dispatchBundle(102, (Bundle) null);
                    }
                });
    }

    /**
     * When loadMore is set, this recurses with the paging the server returns. It stops only when
     * meta or its next cursor is absent, so the server must omit next on the last page.
     */
    public void loadMyFavoriteGames(int pageSize, final int page, final boolean loadMore) {
        // Every non-null game in a page is flagged as collected. Errors are dropped, which also
        // ends paging.
        ApiService.getInstance().api.getMyFavoriteGames(page, pageSize)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        new Action1<Object>() {
                            @Override
                            public void call(Object o) {
                                ListResponse<Game> listResponse = (ListResponse<Game>) o;
                                for (Game game : listResponse.data) {
                                    if (game != null) {
                                        game.mDataStatus.setIsCollected(true, true);
                                    }
                                }

                                if (loadMore && listResponse.meta != null && listResponse.meta.next != null) {
                                    loadMyFavoriteGames(listResponse.meta.next.offset, listResponse.meta.next.limit, loadMore);
                                }
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable o) {
                                Throwable t = (Throwable) o;
                            }
                        });
    }

    /**
     * Works on a copy of the cache, so the lock is not held while each game is updated. Only games
     * already in the cache are touched.
     */
    public void clearCollectedStatus() {
        ArrayList<Game> games = getGamesSnapshot();
        for (Game game : games) {
            game.mDataStatus.setIsCollected(false, true);
        }
    }


    /**
     * Sends the game and pack ids. retry(2) resubscribes up to twice on error, so there are at
     * most three attempts. The response and any final error are ignored, and with no observeOn the
     * callbacks stay on the io thread.
     */
    public void addDownload(int gameId, int packId) {
        Request request = new Request();
        request.addProperties("gid", gameId);
        request.addProperties("pid", packId);

        ApiService.getInstance().api.addMyDownload(request)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .retry(2)
                .subscribe(
                        new Observer<Response>() {
                            @Override
                            public void onNext(Response o) {
                                handleResponse(o);
                            }

                            @Override
                            public void onCompleted() {

                            }

                            @Override
                            public void onError(Throwable e) {

                            }

                            public void handleResponse(Response response) {

                            }
                        });
    }

    /**
     * Listeners added here are notified after each successful fetchMyUpdateGames.
     */
    public void addMyGamesListener(SubscriptionGroup.Listener listener) {
        myGamesListeners.register(listener);
    }

    public void removeMyGamesListener(SubscriptionGroup.Listener listener) {
        myGamesListeners.unregister(listener);
    }

    /**
     * A new list is copied under the lock, so later changes to the cache do not show up in it.
     */
    public ArrayList<Game> getGamesSnapshot() {
        synchronized (gamesById) {
            return new ArrayList<>(gamesById.values());
        }
    }

    /**
     * APK statuses 1, 2, 3 and 6 also notify apkListeners, before gameListeners. gameListeners are
     * notified on every call.
     */
    public void onGameStatusChanged(Game game) {
        switch (game.mDataStatus.getAPKStatus()) {
            case 1:
            case 2:
            case 3:
            case 6:
            apkListeners.dispatch();
            break;
        }

        gameListeners.dispatch();
    }

    /**
     * Success and failure both send data type 15 with limit, offset and type in the Bundle, so a
     * listener can match a reply to its request. Only success carries a MessageListResult.
     */
    public void loadMessages(final int limit, final int offset, final String type) {
        ApiService.getInstance().api.getMessageList(type, offset, limit)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        new Action1<Object>() {
                            @Override
                            public void call(Object o) {
                                handleMessages((GameMessageList) o);
                            }

                            public void handleMessages(GameMessageList result) {

                                List<GAMessage> list = result.data;
                                int total = 0;
                                int unread = 0;
                                int unreadMessage = 0;
                                int unreadInfo = 0;
                                int unreadNotify = 0;

                                // A missing meta leaves every count at 0, and a missing per-kind
                                // block leaves that kind at 0.
                                if (result.meta != null) {
                                    total = result.meta.total;
                                    unread = result.meta.unread;
                                    unreadMessage = result.meta.message == null ? 0 : result.meta.message.nread;
                                    unreadInfo = result.meta.info == null ? 0 : result.meta.info.nread;
                                    unreadNotify = result.meta.notify == null ? 0 : result.meta.notify.nread;
                                }

                                // For "all", the four static counters come from the per-kind
                                // counts. For a single kind, that kind's counter takes the reply's
                                // overall unread count: type "info" with meta.unread 4 sets
                                // unreadInfoNum to 4 and leaves the others unchanged. Any other
                                // type changes no counter.
                                if ("all".equals(type)) {
                                    GAMessage.unreadNumber = unread;
                                    GAMessage.unreadMessageNum = unreadMessage;
                                    GAMessage.unreadInfoNum = unreadInfo;
                                    GAMessage.unreadNotifyNum = unreadNotify;
                                } else if ("message".equals(type)) {
                                    GAMessage.unreadMessageNum = unread;
                                } else if ("info".equals(type)) {
                                    GAMessage.unreadInfoNum = unread;
                                } else if ("notify".equals(type)) {
                                    GAMessage.unreadNotifyNum = unread;
                                }

                                MessageListResult queried = new MessageListResult(list, total, unread);

                                Bundle extra = new Bundle();
                                extra.putInt("limit", limit);
                                extra.putInt("offset", offset);
                                extra.putString("type", type);
                                dispatchPayload(15, queried, extra);
                            }
                        },
                        new SilentErrorReporter() {
                            @Override
                            public void onCode(int code) {
                                Bundle extra = new Bundle();
                                extra.putInt("limit", limit);
                                extra.putInt("offset", offset);
                                extra.putString("type", type);

                                dispatchBundle(15, extra);
                            }
                        }
                );
    }

    /**
     * Null if init has not run or if getting the store failed there.
     */
    public AppDataStore getCacheStore() {
        return cacheStore;
    }

    /**
     * Built when the single instance is constructed, so AppContext.getInstance() must already be
     * usable at the first getInstance call.
     */
    private GameDatabaseHelper dbHelper = new GameDatabaseHelper(AppContext.getInstance());

    /**
     * Locked on this instance. An exception while opening is printed and null is returned, so
     * callers must handle null.
     */
    public synchronized SQLiteDatabase getWritableDatabase() {
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return db;
    }

    private AppDataStore cacheStore;

    public void clearExtraCache() {
        extraCache.clear();
    }

    private Map<Integer, Object> extraCache = new HashMap<>();

    private SubscriptionGroup refreshTrigger = new SubscriptionGroup();
    /**
     * throttleFirst lets the first trigger through and drops the rest for 10 seconds. The filter
     * then drops any trigger that arrives while a fetch is running. For example, triggers at 0 s,
     * 4 s and 11 s pass only at 0 s and 11 s, and the 11 s one passes only if the first fetch has
     * ended.
     */
    private void setupRefreshThrottle() {
        refreshTrigger
                .asObservable()
                .throttleFirst(10000, TimeUnit.MILLISECONDS)
                .filter(new Func1<Void, Boolean>() {
                    @Override
                    public Boolean call(Void v) {
                        return !updatingMyGames;
                    }
                })
                .subscribe(new Action1<Object>() {
                    @Override
                    public void call(Object o) {
                        fetchMyUpdateGames();
                    }
                });
    }

    /**
     * True from the start of a fetch until its success or error callback. Both the filter and
     * fetchMyUpdateGames check it, so a new fetch is not started while one is running.
     */
    private boolean updatingMyGames = false;
    /**
     * Builds the token on the main thread and then fires the trigger. This is also the path a
     * retry takes after a failed fetch. Errors are ignored.
     */
    public void loadUpdateToken() {
        Observable.just(new Object())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        new Action1<Object>() {
                            @Override
                            public void call(Object o) {
                                updateToken = DownloadManager.getInstance().buildUploadInfo();
                                refreshTrigger.dispatch();
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable o) {
                                Throwable t = (Throwable)o;
                            }
                        });
    }

    /**
     * Built by loadUpdateToken and sent with each fetch; it stays null until loadUpdateToken first
     * runs.
     */
    private AppListPayload updateToken = null;
    /**
     * The updatingMyGames guard is cleared on success and on error. On error the retry goes
     * through loadUpdateToken.
     */
    private void fetchMyUpdateGames() {
        if (!updatingMyGames) {
            updatingMyGames = true;
            ApiService.getInstance().api.getMyUpdateGames(updateToken)
                    .subscribeOn(Schedulers.io())
                    .unsubscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<Object>() {
                        @Override
                        public void call(Object o) {
                            handleResponse((ListResponse<Game>) o);
                        }

                        public void handleResponse(ListResponse<Game> response) {
                            updatingMyGames = false;
                            myGamesLoaded = true;

                            // Adds only games whose id is new, so myGames keeps first-arrival
                            // order and never loses entries. Listeners are notified even when
                            // nothing was added.
                            for (Game game : response.data) {
                                if (!myGamesById.containsKey(game.id)) {
                                    myGamesById.put(game.id, game);
                                    myGames.add(game);
                                    Logger.debug("test", "myGame:" + game.id);
                                }
                            }

                            myGamesListeners.dispatch();
                            Logger.debug("getMyGames:" + response.data.size());
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable o) {
                            handleError((Throwable)o);
                        }

                        public void handleError(Throwable t) {
                            updatingMyGames = false;
                            retryUpdateLater();
                        }
                    });
        }
    }


    /**
     * Observable.timer emits once after 1 s on RxJava's computation scheduler. loadUpdateToken
     * then moves to the main thread to rebuild the token.
     */
    private void retryUpdateLater() {
        Observable.timer(1000, TimeUnit.MILLISECONDS)
                .subscribe(new Action1<Object>() {
                    @Override
                    public void call(Object o) {
                        handleTick((Long)o);
                    }

                    public void handleTick(Long value) {
                        loadUpdateToken();
                    }
                });
    }

    /**
     * Filled only by fetchMyUpdateGames. myGamesById is the de-duplicating index for myGames, and
     * the two change together.
     */
    public HashMap<Integer, Game> myGamesById = new HashMap<>();
    public ArrayList<Game> myGames = new ArrayList<>();
    /**
     * Becomes true after the first successful fetch and stays true.
     */
    public boolean myGamesLoaded = false;
    private SubscriptionGroup myGamesListeners = new SubscriptionGroup();
    private SubscriptionGroup apkListeners = new SubscriptionGroup();

    private SubscriptionGroup gameListeners = new SubscriptionGroup();
    public List<Game> gameList = new ArrayList<>();

    /**
     * zip pairs the first comment page with the first like list; if either source fails, the
     * result fails. The response object itself is changed and returned. A comment is marked liked
     * only when the like list is non-empty and holds its id; with no like list, every comment is
     * marked not liked.
     */
    public Observable<ListResponse<CommentInfo>> attachLikeStatus(Observable<ListResponse<CommentInfo>> originObservable) {
        return Observable
                .zip(originObservable, UserLikeList.loadLikeList(),
                        new Func2<Object, Object, ListResponse<CommentInfo>>() {
                            @Override
                            public ListResponse<CommentInfo> call(Object o, Object o2) {
                                ListResponse<CommentInfo> response = (ListResponse<CommentInfo>) o;
                                UserLikeList likelist = (UserLikeList) o2;
                                return applyLikeStatus(response, likelist);
                            }

                            public ListResponse<CommentInfo> applyLikeStatus(ListResponse<CommentInfo> response, UserLikeList likelist) {

                                List<Integer> likeIds = null;
                                if (likelist != null) {
                                    likeIds = likelist.getLikeIds();
                                }

                                if (response != null && response.data != null) {
                                    for (CommentInfo commentInfo : response.data) {
                                        commentInfo.isLiked = likeIds != null && likeIds.size() > 0 && likeIds.contains(commentInfo.id);
                                    }
                                }

                                return response;
                            }
                        }
                )
                ;
    }

    /**
     * Ids from the latest paid reply; isPaidGame answers from this set.
     */
    private Set<Integer> paidGameIds = new HashSet<>();

    /**
     * Runs on the io thread. A reply with paid_gids first marks the ids already held as paid and
     * empties the set, then adds the new ids. For example, a held set {1, 2} with reply [2, 3]
     * marks games 1, 2 and 3 as paid and leaves the set as {2, 3}. A reply without that key
     * returns the set unchanged. The returned set is the live field, not a copy.
     */
    public Observable<Set<Integer>> loadPaidGames() {
        return ApiService.getInstance().api.getPaidGames()
                .subscribeOn(Schedulers.io())
                .map(new Func1<Object, Set<Integer>>() {
                    @Override
                    public Set<Integer> call(Object o) {
                        return handlePaidResponse((Response) o);
                    }

                    public Set<Integer> handlePaidResponse(Response response) {
                        List<Integer> paidIds = (List<Integer>) response.getAdditionalProperties("paid_gids");
                        if (paidIds != null) {
                            applyPendingPaidStatus();
                            addPaidGames(paidIds);
                        }
                        return paidGameIds;
                    }
                });
    }

    public void applyPendingPaidStatus() {
        Object[] ids = paidGameIds.toArray();
        paidGameIds.clear();
        for (Object idVal : ids) {
            Game game = getOrCreateGame((Integer) idVal);
            game.mDataStatus.updatePaidStatus(true);
        }
    }

    /**
     * addPaidGame skips ids already held, so duplicates in gameIds are marked only once.
     */
    public void addPaidGames(List<Integer> gameIds) {
        for (Integer id : gameIds) {
            addPaidGame(id);
        }
    }

    public void addPaidGame(int gameId) {
        if (!paidGameIds.contains(gameId)) {
            paidGameIds.add(gameId);
            Game game = getOrCreateGame(gameId);
            game.mDataStatus.updatePaidStatus(true);
        }
    }

    public boolean isPaidGame(int gameId) {
        return paidGameIds.contains(gameId);
    }
}
