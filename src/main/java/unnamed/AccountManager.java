/*
 * Keeps the signed-in user and the request token as static state shared by the whole app, together
 * with per-user session data: closed promotions, the promotion time and the ids of reserved games.
 * setCurrentUser replaces the user and logs into IM; switchAccount also stores a new token and,
 * when the uid changes, moves push topics, the IM session, caches and per-user game data over to
 * the new account. Token changes are written as JSON to two files by saveToken, and loadToken
 * reads the first file and falls back to the second. Reservations are filled by paging through the
 * server list, and local changes are applied before each add or remove request is sent.
 */
package unnamed;

import android.text.TextUtils;

import com.netease.bluebox.api.ApiService;
import com.netease.bluebox.api.ListResponse;
import com.netease.bluebox.api.Request;
import com.netease.bluebox.api.RequestHeaderToken;
import com.netease.bluebox.api.Response;
import com.netease.bluebox.data.Game;
import com.netease.bluebox.data.User;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class AccountManager {
    /**
     * Starts at -1 and is set only by setCurrentUser, in step with currentUser.id; the PrefCache
     * lookups for promotions are keyed by it.
     */
    private static int currentUserId = -1;   //current user id / uid
    /**
     * Mutated in place by loadToken, setTokenString, clearToken and copyToken, but replaced by
     * setToken, so a reference returned earlier by getTokenHeader no longer points at the stored
     * token after setToken.
     */
    private static RequestHeaderToken token = new RequestHeaderToken(); //device id, token
    private static User currentUser = new User();
    /**
     * Filled from PrefCache for the current uid only while empty, which is why switchAccount
     * clears it before loading.
     */
    private static Set<String> closedPromotions = new HashSet<>();
    /**
     * A value of 0 or less means not loaded; loadPromotionTime reads PrefCache only in that state.
     */
    private static long promotionTime = 0;
    /**
     * Each change to this set also flags the game's mDataStatus as changed, so anything watching
     * that game sees the new reservation state.
     */
    private static Set<Integer> reservedGameIds = new HashSet<>();

    public static void setCurrentUser(User user) {
        // Null or invalid users are ignored, and the previous user and uid stay in place; for a
        // valid user, IM login and the stats report run on every call, even when the uid is
        // unchanged.
        if (user != null && user.isValidAccount()) {
            currentUser = user;
            currentUserId = user.id;
            IMManager.getInstance().login(user.imAccid, user.imToken);
            reportUserInfo(user.id, user.nickname);
        }
    }

    private static void reportUserInfo(int uid, String nickname) {
        UserStats.setUserId(Integer.toString(uid));
        UserStats.setUserName(nickname);
    }

    public static void switchAccount(User user, String newToken) {
        // A null user or empty token makes the call do nothing, so the old user and token stay
        // active.
        if (CommonUtils.isEmpty(newToken) || null == user) {
            return;
        }
        // Both the uid comparison and the old uid must be taken before setCurrentUser, which sets
        // currentUser.id to user.id; after that, isOtherUser would always be false and the old
        // push topic could not be unsubscribed.
        boolean isOtherUser = isOtherUser(user);
        int oldUserId = currentUserId;
        setCurrentUser(user);
        setTokenString(newToken);
        // Runs for the same user too, for example when only the token is refreshed.
        GameDataManager.getInstance().reset();
        if (isOtherUser) {
            PushRegistry.getInstance().unsubscribeTopic(String.valueOf(oldUserId));
            PushRegistry.getInstance().subscribeTopic(String.valueOf(user.id));
            IMManager.getInstance().logout();
            IMManager.getInstance().login(user.imAccid, user.imToken);
            reportUserInfo(user.id, user.nickname);
            ApiService.getInstance().clearCache();
            PayManager.getInstance().clearPayToken();
            // Clears the old user's ids and flags their games before the list is refilled from
            // offset 0, 50 per page, following each next link.
            markReservedGamesChanged();
            fetchReservedGames(0, 50, true);
            // Clearing and resetting first is required because the two load calls below read
            // PrefCache only when their value is empty or not positive; currentUserId is already
            // the new uid, so they read the new user's values.
            clearClosedPromotions();
            resetPromotionTime();
            loadClosedPromotions();
            loadPromotionTime();
            GameDataManager.getInstance().loadMessages(1, 0, "all");
            GameDataManager.getInstance().myGames.clear();
            GameDataManager.getInstance().gamesById.clear();
            DownloadManager.getInstance().resetLocalPackageList();
            GameDataManager.getInstance().clearCollectedStatus();
            GameDataManager.getInstance().loadMyFavoriteGames(0, 50, true);
            GameDataManager.getInstance().clearExtraCache();
            GameDataManager.getInstance().applyPendingPaidStatus();
            // Subscribed with empty handlers only so the request runs; the result and any error
            // are dropped here.
            GameDataManager.getInstance().loadPaidGames().subscribe(new Action1<Set<Integer>>() {
                @Override
                public void call(Set<Integer> paidGames) {}
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {}
            });
        }
    }
    public static User getCurrentUser() {
        return currentUser;
    }

    public static boolean isLoggedIn() {
        return currentUser.isValidAccount();
    }

    public static boolean isFormalAccount() {
        return currentUser.isFormalAccount();
    }

    public static boolean isCurrentUser(User user) {
        // A null user gives false here and also from isOtherUser, so the two checks are not exact
        // opposites.
        return null != user && currentUser.id == user.id;
    }

    public static boolean isCurrentUserId(int id) {
        // Compares against currentUser.id, not the currentUserId field.
        return currentUser.id == id;
    }

    public static boolean isOtherUser(User user) {
        return null != user && currentUser.id != user.id;
    }

    public static int getCurrentUserId() {
    	return currentUserId;
    }
    
    public static void loadToken() {
        // Reads the primary path first; the "device" file from FileStore, which saveToken writes
        // as a backup, is used only when the primary read is empty.
        String serializedToken = FileStore.read(ConfigManager.devicePath);
        if(serializedToken.isEmpty()){
            serializedToken=FileStore.read(FileStore.getFile("device").getAbsolutePath());
        }
        if (!TextUtils.isEmpty(serializedToken)) {
            try {
                RequestHeaderToken tempToken =
                        ApiService.getInstance().mapper.readValue(serializedToken,
                        RequestHeaderToken.class);
                if (null != tempToken) {
                    // copySession merges into the existing token object instead of replacing it; a
                    // parse failure is printed and leaves the token unchanged.
                    token.copySession(tempToken);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    
    public static boolean hasToken() {
    	// Requires both the new device id and the token string; the other device id is not
    	// checked.
    	return !TextUtils.isEmpty(token.strNewDevId) && !TextUtils.isEmpty(token.strToken);
    }
    
    public static RequestHeaderToken getTokenHeader() {
    	return token;
    }
    
    public static String getTokenString() {
    	// Gives "" only when the token reference is null; otherwise the field is returned as is,
    	// which may be null after clearToken.
    	return null != token ? token.strToken : "";
    }
    
    public static void setToken(RequestHeaderToken settingToken) {
        token = settingToken;
        saveToken();
    }

    private static void setTokenString(String t) {
        token.strToken = t;
        saveToken();
    }

    public static void clearToken() {
        // Only the token string is cleared; the device ids and group ids are kept and written
        // back.
        token.strToken = null;
        saveToken();
    }
    
    public static void copyToken(RequestHeaderToken t) {
    	// Copies these four fields into the existing object rather than storing t; t must be
    	// non-null.
    	token.mGroupIds = t.mGroupIds;
    	token.strDevId = t.strDevId;
    	token.strNewDevId = t.strNewDevId;
    	token.strToken = t.strToken;
        saveToken();
    }

    private static void saveToken() {
        try {
            // The same JSON goes to both the config path and the backup file; an empty result
            // skips both writes, and any exception is logged and not rethrown.
            String s=ApiService.getInstance().mapper.writeValueAsString(token);
            if(!TextUtils.isEmpty(s)) {
                File backupFile=FileStore.getFile("device");
                FileStore.write(ConfigManager.devicePath,s);
                FileStore.write(backupFile.getAbsolutePath(),s);
            }
        } catch (Exception e) {
            Logger.error("write token error:" + e.toString());
        }
    }
    
    private static void loadClosedPromotions() {
        if (null == closedPromotions || closedPromotions.size() <= 0) {
            closedPromotions = PrefCache.getUserStringSet(currentUserId, "closed_promotion", new HashSet<String>());
        }
    }
    
    private static void clearClosedPromotions() {
        closedPromotions.clear();
    }
    
    private static void loadPromotionTime() {
        if (promotionTime <= 0) {
            promotionTime = PrefCache.getUserLong(currentUserId, "all_promotion_time", 0L);
        }
    }
    
    private static void resetPromotionTime() {
        promotionTime = 0;
    }

    public static Observable<Boolean> logout() {
        Observable<Boolean> ret;
        // Only formal accounts make the server call; the server replies with a replacement user
        // and token, which are switched to on the main thread, after which true is emitted.
        if (currentUser.isFormalAccount()) {
            EventTracker.getInstance().setLogoutAccount(currentUserId, true);
            ret = ApiService.getInstance().api.logout(UidRequest.create(currentUserId))
                    .subscribeOn(Schedulers.io())
                    .unsubscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .map(new Func1<TokenResponse, Boolean>() {
                        @Override
                        public Boolean call(TokenResponse tokenResponse) {
                            // Missing user or empty token emits false and leaves the current
                            // account in place.
                            if (null == tokenResponse || null == tokenResponse.user ||
                                    null == tokenResponse.token || tokenResponse.token.isEmpty()) {
                                return false;
                            }
                            switchAccount(tokenResponse.user, tokenResponse.token);
                            EventTracker.getInstance().setLogoutAccount(tokenResponse.user.id, false);
                            return true;
                        }
                    });
        } else {
            // Other accounts get an Observable that emits false once and never calls onCompleted.
            ret = Observable.create(new Observable.OnSubscribe<Boolean>() {
                @Override
                public void call(Subscriber<? super Boolean> subscriber) {
                    subscriber.onNext(false);
                }
            });
        }
        return ret;
    }

    private static void markReservedGamesChanged() {
        // Copied to an array before clearing, so every previously reserved game is flagged even
        // though the set is emptied first.
        Object[] ids = reservedGameIds.toArray();
        reservedGameIds.clear();
        for (Object id : ids) {
            GameDataManager.getInstance().getOrCreateGame(((Integer)id).intValue()).mDataStatus.setOthersChanged(true);
        }
    }

    public static boolean isReservedGame(int gameId) {
        return reservedGameIds.contains(gameId);
    }

    private static void updateReservation(Game game, boolean isReserved) {
        // Flags the game only when membership actually changes; reserving a game already in the
        // set, or removing one not in it, does nothing.
        if (reservedGameIds.contains(game.id) && !isReserved) {
            reservedGameIds.remove(game.id);
            game.mDataStatus.setOthersChanged(true);
        } else if (!reservedGameIds.contains(game.id) && isReserved) {
            reservedGameIds.add(game.id);
            game.mDataStatus.setOthersChanged(true);
        }
    }

    /**
     * page is sent as the offset argument, after the page size; with fetchNext, each response
     * triggers the next page using the server's next offset and limit. Errors are ignored, and the
     * ids already added stay.
     */
    public static void fetchReservedGames(int page, int loadOnceNum, final boolean fetchNext) {
        ApiService.getInstance().api.getMyReservationGames(loadOnceNum, page)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<ListResponse<Game>>() {
                    @Override
                    public void call(ListResponse<Game> response) {
                        for (Game game : response.data) {
                            updateReservation(game, true);
                        }
                        if (fetchNext && null != response.meta && null != response.meta.next) {
                            fetchReservedGames(response.meta.next.offset, response.meta.next.limit, true);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                    }
                });
    }

    public static void addReservation(int gameId) {
        // The local set and game flag change before the request; the response and errors are
        // ignored, so a failed request is not rolled back.
        updateReservation(GameDataManager.getInstance().getOrCreateGame(gameId), true);
        Request request = new Request();
        request.addProperties("gid", gameId);
        ApiService.getInstance().api.addMyReservationGames(request).subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io()).subscribe(new Action1<Response>() {
            @Override
            public void call(Response response) {
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
            }
        });
    }

    public static void removeReservation(int gameId) {
        // Removed locally before the request; as with addReservation, the server result is not
        // checked.
        updateReservation(GameDataManager.getInstance().getOrCreateGame(gameId), false);
        Request request = new Request();
        request.addProperties("gid", gameId);
        ApiService.getInstance().api.deleteMyReservationGames(request).subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io()).subscribe(new Action1<Response>() {
            @Override
            public void call(Response response) {
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
            }
        });
    }
}
