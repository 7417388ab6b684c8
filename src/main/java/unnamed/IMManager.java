package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.netease.bluebox.im.CustomMessage.CustomAttachParser;
import com.netease.bluebox.im.CustomMessage.FollowAttachment;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.auth.AuthService;
import com.netease.nimlib.sdk.auth.LoginInfo;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.MsgServiceObserve;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.sdk.uinfo.UserService;
import com.netease.nimlib.sdk.uinfo.model.NimUserInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.functions.Func0;

/**
 * The app's hub over the IM SDK: signs the IM account in and out, looks up IM profiles, and keeps
 * the unread counts of chat messages and of the comment, like and life-extend notices, telling
 * each change to the CountListeners on the main thread.
 * <p/>
 * A notice is new until it is marked read one by one (its "isread" local extension) or a
 * markAll...Read(time) covers its time; those times are kept per IM account in preferences.
 */
public class IMManager {
    public static final String TYPE_MESSAGE = "message";
    public static final String TYPE_COMMENT = "comment";
    public static final String TYPE_LIKE = "comment_like";
    public static final String TYPE_LIFE_EXTEND = "life_extend";
    public static final String TYPE_FOLLOW = "user_follow";

    private static final String TAG = "IM_TAG";
    private static final String FIELD_READ = "isread";

    private static IMManager instance;

    public boolean debugMode;

    private Context context;
    private String account;
    private int commentUnread;
    private int likeUnread;
    private int lifeExtendUnread;
    private int followerUnread;
    private final Map<String, Long> readTimes = new HashMap<>();
    private final List<CountListener> listeners = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface CountListener {
        void onCountChanged(String type, int count);
    }

    public static synchronized IMManager getInstance() {
        if (instance == null) {
            instance = new IMManager();
        }
        return instance;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
        NIMClient.getService(MsgService.class).registerCustomAttachmentParser(new CustomAttachParser());
    }

    public void registerObservers() {
        NIMClient.getService(MsgServiceObserve.class).observeReceiveMessage(receiveObserver, true);
    }

    private Observer<List<IMMessage>> receiveObserver = new Observer<List<IMMessage>>() {
        @Override
        public void onEvent(List<IMMessage> messages) {
            boolean chat = false;
            for (IMMessage message : messages) {
                if (MessageTypes.isComment(message)) {
                    onNoticeReceived(message, TYPE_COMMENT);
                } else if (MessageTypes.isLike(message)) {
                    onNoticeReceived(message, TYPE_LIKE);
                } else if (MessageTypes.isLifeExtend(message)) {
                    onNoticeReceived(message, TYPE_LIFE_EXTEND);
                } else if (message.getAttachment() instanceof FollowAttachment) {
                    NIMClient.getService(MsgService.class).clearUnreadCount(message.getSessionId(), message.getSessionType());
                    followerUnread++;
                    fireCountChanged(TYPE_FOLLOW, followerUnread);
                } else {
                    chat = true;
                }
            }
            if (chat) {
                fireCountChanged(TYPE_MESSAGE, getUnreadMessageCount());
            }
        }
    };

    /** Notices are counted here, not as unread chat in their session. */
    private void onNoticeReceived(IMMessage message, String type) {
        NIMClient.getService(MsgService.class).clearUnreadCount(message.getSessionId(), message.getSessionType());
        if (isNew(message, type)) {
            setUnread(type, getUnread(type) + 1);
        }
    }

    public void login(final String accid, String token) {
        NIMClient.getService(AuthService.class).login(new LoginInfo(accid, token))
                .setCallback(new RequestCallback<LoginInfo>() {
                    @Override
                    public void onSuccess(LoginInfo param) {
                        account = accid;
                        loadReadTimes();
                    }

                    @Override
                    public void onFailed(int code) {
                        Log.w(TAG, "im login failed: " + code);
                    }

                    @Override
                    public void onException(Throwable exception) {
                        Log.w(TAG, "im login failed", exception);
                    }
                });
    }

    public void logout() {
        NIMClient.getService(AuthService.class).logout();
        account = null;
        readTimes.clear();
        setUnread(TYPE_COMMENT, 0);
        setUnread(TYPE_LIKE, 0);
        setUnread(TYPE_LIFE_EXTEND, 0);
        clearFollowerBadge();
        fireCountChanged(TYPE_MESSAGE, getUnreadMessageCount());
    }

    public NimUserInfo getUserInfo(String accid) {
        return NIMClient.getService(UserService.class).getUserInfo(accid);
    }

    public List<NimUserInfo> getAllUserInfos() {
        return NIMClient.getService(UserService.class).getAllUserInfo();
    }

    /**
     * The app's user id of an IM account, from the "uid" field of its IM profile; null when the
     * profile has none.
     */
    public Observable<Integer> fetchUserId(final String accid) {
        return Observable.defer(new Func0<Observable<Integer>>() {
            @Override
            public Observable<Integer> call() {
                String uid = MessageTypes.getUserField(getUserInfo(accid), "uid");
                Integer id = null;
                if (uid != null) {
                    try {
                        id = Integer.valueOf(uid);
                    } catch (NumberFormatException e) {
                        id = null;
                    }
                }
                return Observable.just(id);
            }
        });
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    // ---- counts

    public int getUnreadMessageCount() {
        return NIMClient.getService(MsgService.class).getTotalUnreadCount();
    }

    public int getUnreadCommentCount() {
        return commentUnread;
    }

    public int getUnreadLikeCount() {
        return likeUnread;
    }

    public int getUnreadLifeExtendCount() {
        return lifeExtendUnread;
    }

    /** New followers told by IM since the followers list was last opened. */
    public int getFollowerBadge() {
        return followerUnread;
    }

    public void clearFollowerBadge() {
        if (followerUnread != 0) {
            followerUnread = 0;
            fireCountChanged(TYPE_FOLLOW, 0);
        }
    }

    public void setCommentUnread(int count) {
        setUnread(TYPE_COMMENT, count);
    }

    public void setLikeUnread(int count) {
        setUnread(TYPE_LIKE, count);
    }

    public void setLifeExtendUnread(int count) {
        setUnread(TYPE_LIFE_EXTEND, count);
    }

    // ---- read marks

    public boolean isNewComment(IMMessage message) {
        return isNew(message, TYPE_COMMENT);
    }

    public boolean isNewLike(IMMessage message) {
        return isNew(message, TYPE_LIKE);
    }

    public boolean isNewLifeExtend(IMMessage message) {
        return isNew(message, TYPE_LIFE_EXTEND);
    }

    public void markCommentRead(IMMessage message) {
        markRead(message, TYPE_COMMENT);
    }

    public void markLikeRead(IMMessage message) {
        markRead(message, TYPE_LIKE);
    }

    public void markLifeExtendRead(IMMessage message) {
        markRead(message, TYPE_LIFE_EXTEND);
    }

    public void markAllCommentRead(long time) {
        markAllRead(time, TYPE_COMMENT);
    }

    public void markAllLikeRead(long time) {
        markAllRead(time, TYPE_LIKE);
    }

    public void markAllLifeExtendRead(long time) {
        markAllRead(time, TYPE_LIFE_EXTEND);
    }

    public void addCountListener(CountListener listener) {
        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public void removeCountListener(CountListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    private boolean isNew(IMMessage message, String type) {
        if (message == null || Boolean.TRUE.equals(MessageTypes.getMessageField(message, FIELD_READ))) {
            return false;
        }
        Long readTime = readTimes.get(type);
        return readTime == null || message.getTime() > readTime;
    }

    private void markRead(IMMessage message, String type) {
        if (!isNew(message, type)) {
            return;
        }
        Map<String, Object> local = message.getLocalExtension();
        local = local == null ? new HashMap<String, Object>() : new HashMap<>(local);
        local.put(FIELD_READ, true);
        message.setLocalExtension(local);
        NIMClient.getService(MsgService.class).updateIMMessage(message);
        setUnread(type, Math.max(0, getUnread(type) - 1));
    }

    /** Everything up to the time counts as read: the newest shown notice is at that time. */
    private void markAllRead(long time, String type) {
        Long readTime = readTimes.get(type);
        if (readTime == null || time > readTime) {
            readTimes.put(type, time);
            if (account != null && context != null) {
                prefs().edit().putLong(type + "_read_time_" + account, time).apply();
            }
        }
        setUnread(type, 0);
    }

    private void loadReadTimes() {
        readTimes.clear();
        if (context == null) {
            return;
        }
        SharedPreferences prefs = prefs();
        for (String type : new String[]{TYPE_COMMENT, TYPE_LIKE, TYPE_LIFE_EXTEND}) {
            String key = type + "_read_time_" + account;
            if (prefs.contains(key)) {
                readTimes.put(type, prefs.getLong(key, 0));
            }
        }
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences("im_manager", Context.MODE_PRIVATE);
    }

    private int getUnread(String type) {
        if (TYPE_COMMENT.equals(type)) {
            return commentUnread;
        } else if (TYPE_LIKE.equals(type)) {
            return likeUnread;
        } else {
            return lifeExtendUnread;
        }
    }

    private void setUnread(String type, int count) {
        if (count == getUnread(type)) {
            return;
        }
        if (TYPE_COMMENT.equals(type)) {
            commentUnread = count;
        } else if (TYPE_LIKE.equals(type)) {
            likeUnread = count;
        } else {
            lifeExtendUnread = count;
        }
        fireCountChanged(type, count);
    }

    private void fireCountChanged(final String type, final int count) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    fireCountChanged(type, count);
                }
            });
            return;
        }
        List<CountListener> copy;
        synchronized (listeners) {
            copy = new ArrayList<>(listeners);
        }
        for (CountListener listener : copy) {
            listener.onCountChanged(type, count);
        }
    }
}
