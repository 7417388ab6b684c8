/*
 * Keeps, per user, the ids that user liked on this device, both in a stored record and in a static
 * in-memory cache. Each record keeps its ids as comma-separated text, parsed lazily by getLikeIds
 * and rewritten by setLikeIds. addLike updates the cache, then asynchronously finds or creates the
 * user's record, appends the id if new, saves it and refreshes the cache. loadLikeList serves the
 * current user's list from the cache when that list is non-empty, and otherwise from an async
 * store query that also fills the cache.
 */
package unnamed;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;

/**
 *
 * 用户喜爱列表。
 * 存储用户在本机上点赞过的记录，以userId区分。
 *
 */
public class UserLikeList extends BaseItem implements RecordInfo {

    /**
     * Record key used by the store queries on userId; it is null until setUserId is called.
     */
    public Integer userId;

    /**
     * Persisted form of the ids, for example "3,5,7"; likeIds is derived from it.
     */
    private String likeIdsText;
    public String extraInfo;

    /**
     * Parsed view of likeIdsText. Null means not yet parsed, and getLikeIds fills it on first use.
     */
    private List<Integer> likeIds = null;

    public UserLikeList() {
        // Calls init when a subclass implements Initializable, then resets likeIds so the
        // next read parses again.
        if (this instanceof Initializable) {
            ((Initializable) this).init();
        }
        likeIds = null;
    }

    public List<Integer> getLikeIds() {
        // Parses only on the first call. Later calls return the same list object, and changes to
        // that list reach likeIdsText only through setLikeIds.
        if (likeIds == null) {
            likeIds = new ArrayList<>();
            parseLikeIds();
        }
        return likeIds;
    }

    public void setLikeIds(List<Integer> likeIds) {
        // Keeps the given list itself, then rewrites likeIdsText from it. An empty or null list
        // leaves likeIdsText as it was.
        this.likeIds = likeIds;
        serializeLikeIds();
    }

    private void parseLikeIds() {
        if (!CommonUtils.isEmpty(getLikeIdsText())) {
            // Splits on commas and skips any piece that is not an integer, so "3,5,x" gives [3,
            // 5]. Ids are appended, so likeIds must be an empty list beforehand.
            String[] mIds = TextUtils.split(getLikeIdsText(), ",");
            if (mIds != null && mIds.length > 0) {
                for (String strId : mIds) {
                    try {
                        likeIds.add(Integer.valueOf(strId));
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    private void serializeLikeIds() {
        if (likeIds != null && likeIds.size() > 0) {
            List<String> likeIdsStr = new ArrayList<>();
            for (Integer likeId:likeIds) {
                likeIdsStr.add(String.valueOf(likeId));
            }
            // For example, [3, 5, 7] is written as "3,5,7".
            setLikeIdsText(TextUtils.join(",", likeIdsStr));
        }
    }


    // 以user为key
    private static Map<Integer, List<Integer>> likeCache = new HashMap<>();

    /**
     * Does nothing when nobody is logged in; otherwise records likeId for the current user id.
     */
    public static void addLikeForCurrentUser(int likeId) {
        if (AccountManager.isLoggedIn()) {
            addLike(AccountManager.getCurrentUserId(), likeId);
        }
    }

    // 将该点赞文件存储到本地文件
    public static void addLike(final int userId, final int likeId) {

        // memory cache for like ids list
        synchronized (likeCache) {
            // Appends to an existing cached list without a duplicate check. The store step below
            // later replaces this entry with the stored, deduplicated list.
            if (likeCache.containsKey(userId) && likeCache.get(userId) != null) {
                List<Integer> list = likeCache.get(userId);
                list.add(likeId);
                likeCache.put(userId, list);
            } else {
                List<Integer> list = new ArrayList<>();
                list.add(likeId);
            }
        }

        // When no cache store exists, the store step is skipped and only the in-memory step above
        // has run.
        AppDataStore cacheStore = GameDataManager.getInstance().getCacheStore();
        if (cacheStore != null) {
            // Runs asynchronously, so addLike returns before the id is saved. The success and
            // error callbacks only log.
            cacheStore.executeTransactionAsync(new AppDataStore.Transaction() {
                @Override
                public void execute(AppDataStore cacheStore) {

                    Logger.debug(UserLikeList.class.getSimpleName(), "Store to db...");
                    // 查询当前用户的点赞文件，若存在，则进行更新操作，否则新建。
                    UserLikeList userLikeList = null;
                    try {
                        // Takes the user's first record, or creates a new one. A query failure
                        // leaves userLikeList null, so nothing is saved or cached.
                        QueryResults<UserLikeList> userLikeLists
                                = cacheStore.where(UserLikeList.class)
                                        .equalTo("userId", userId)
                                        .findAll();
                        if (userLikeLists != null && userLikeLists.size() > 0) {
                            userLikeList = userLikeLists.first();
                        } else {
                            userLikeList = new UserLikeList();
                            userLikeList.setUserId(userId);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (userLikeList != null) {
                        List<Integer> ids = userLikeList.getLikeIds();
                        // 如果当前id不在列表中则添加
                        boolean b = false;
                        // Linear scan for likeId. An id already present is neither re-added nor
                        // saved: with ids [3, 5] and likeId 5, the save is skipped.
                        for (int id : ids) {
                            if (id == likeId) {
                                b = true;
                                break;
                            }
                        }
                        if (!b) {
                            ids.add(likeId);
                            // Rewrites likeIdsText from ids before the record is saved: [3, 5]
                            // plus 7 becomes "3,5,7".
                            userLikeList.setLikeIds(ids);
                            cacheStore.saveOrUpdate(userLikeList);
                        }
                        // update memory cache
                        synchronized (likeCache) {
                            // The cache entry is set even when nothing was added, so after each
                            // run it holds the stored record's list.
                            likeCache.put(userId, ids);
                            Logger.debug(UserLikeList.class.getSimpleName(), "Store to memory success");
                        }
                    }
                }
            }, new AppDataStore.Transaction.OnSuccess() {
                @Override
                public void onSuccess() {
                    Logger.debug(UserLikeList.class.getSimpleName(), "Store to db onSuccess");
                }
            }, new AppDataStore.Transaction.OnError() {
                @Override
                public void onError(Throwable error) {
                    Logger.debug(UserLikeList.class.getSimpleName(), "Store to db onError");
                }
            });
        }
    }

    /**
     * Returns null when nobody is logged in or no cache store exists, so callers must check before
     * subscribing. Otherwise the observable emits a UserLikeList for the current user, or null on
     * the store path when no record exists.
     */
    public static Observable<UserLikeList> loadLikeList() {
        Observable<UserLikeList> listObservable = null;
        if (!AccountManager.isLoggedIn()) {
            // 如果用户没有登录，直接返回null。
        } else {
            // 查询当前用户的 点赞记录列表
            // 按照 userId 进行查询，查询当前点赞列表。

            final int userId = AccountManager.getCurrentUserId();

            // 先在内存中查找 该用户的点赞文件
            boolean isLoaded = false;
            synchronized (likeCache) {
                // Only a non-empty cached list counts as loaded; an empty or missing entry falls
                // through to the store query.
                if (likeCache.containsKey(userId)
                        && likeCache.get(userId) != null
                        && likeCache.get(userId).size() > 0) {
                    isLoaded = true;
                }
            }

            if (isLoaded) {
                // The memory path builds a new record on each subscription and reads the cache at
                // that moment.
                listObservable = Observable.create(new Observable.OnSubscribe() {
                                        @Override
                                        public void call(Object o) {
                                            emitFromMemory((Subscriber<? super UserLikeList>)o);
                                        }

                                        public void emitFromMemory(Subscriber<? super UserLikeList> subscriber){
                                            UserLikeList like = new UserLikeList();
                                            like.setUserId(userId);

                                            synchronized (likeCache) {
                                                // The new record shares the cached list object, and
                                                // setLikeIds fills likeIdsText for the debug log
                                                // below.
                                                like.setLikeIds(likeCache.get(userId));
                                            }

                                            Logger.debug(UserLikeList.class.getSimpleName(),
                                                    "get from memory, result: " + like.getLikeIdsText());

                                            subscriber.onNext(like);
                                        }
                });
            } else { // do db
                AppDataStore cacheStore = GameDataManager.getInstance().getCacheStore();
                if (cacheStore == null) {
                    Logger.error(UserLikeList.class.getSimpleName(), "mRealm: " + cacheStore + ", user: 2131624976");
                } else {
                    // The store query runs asynchronously, and its results are mapped on the
                    // Android main thread.
                    listObservable =  cacheStore.where(UserLikeList.class)
                            .equalTo("userId", userId)
                            .findAllAsync()
                            .asObservable()
                            .observeOn(AndroidSchedulers.mainThread())
                            .map(new Func1<QueryResults<UserLikeList>, UserLikeList>() {
                                @Override
                                public UserLikeList call(QueryResults<UserLikeList> userLikeLists) {
                                    Logger.debug(UserLikeList.class.getSimpleName(), "get from db...");
                                    if (userLikeLists != null && userLikeLists.size() > 0 && userLikeLists.first() != null) {
                                        UserLikeList like = userLikeLists.first();

                                        Logger.debug(UserLikeList.class.getSimpleName(),
                                                "get from db, result: " + like.getLikeIdsText());

                                        synchronized (likeCache) {
                                            // Caching the parsed list lets the next loadLikeList
                                            // for this user take the memory path, as long as the
                                            // list is non-empty.
                                            likeCache.put(userId, like.getLikeIds());
                                        }

                                        return like;
                                    } else {
                                        Logger.error(UserLikeList.class.getSimpleName(), "userLikeLists == null");
                                        // A user with no stored record gets null emitted, not an
                                        // empty record.
                                        return null;
                                    }
                                }
                            });
                }
            }
        }

        return listObservable;
    }

    @Override
    public Integer getUserId() {
        return userId;
    }

    @Override
    public String getLikeIdsText() {
        return likeIdsText;
    }

    @Override
    public String getExtraInfo() {
        return extraInfo;
    }



    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    /**
     * Setting the text directly does not reset likeIds, so a list that was already parsed stays as
     * it was.
     */
    @Override
    public void setLikeIdsText(String str) {
        this.likeIdsText = str;
    }

    @Override
    public void setExtraInfo(String str) {
        this.extraInfo = str;
    }
}
