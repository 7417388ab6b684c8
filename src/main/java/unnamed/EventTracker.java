/*
 * Builds analytics events as key-value maps and passes each one to every registered listener; the
 * shared instance registers a trace uploader and a second log uploader when it is first created.
 * Most track methods fill a new HashMap with event fields plus a t_event timestamp. They pass it
 * to dispatchEvent, or to dispatchTypedEvent with a category such as resource, error or pay.
 * Screen navigation is kept as a stack of current screens plus a rolling window of the last three
 * recorded screens. Every screen change goes through recordScreen, which emits a screen event
 * carrying that window as queue; download_start and update_start carry the same window.
 */
package unnamed;

import android.os.Build;

import com.netease.bluebox.trace.TraceScreenInfo;
import com.netease.bluebox.trace.TraceZone;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventTracker {

    /**
     * Lazily created shared tracker; getInstance assigns it before registering listeners.
     */
    private static EventTracker instance = null;
    private ArrayList<EventListener> listeners;
    private int boundAccountId;// 绑定变量将在之后的埋点中携带
    private int logoutAccountId;// 登出变量将在之后的埋点中携带
    /**
     * Current navigation stack with the top at the tail. It stores the TraceScreenInfo objects
     * passed to recordScreen themselves, so later changes to them, such as popScreens setting
     * zone, affect the stored entries.
     */
    private ArrayDeque<TraceScreenInfo> screenStack;
    /**
     * Sliding window of copies of the last three recorded screens, oldest first, snapshotted into
     * the queue field of events.
     */
    private ArrayDeque<TraceScreenInfo> recentScreens;

    /**
     * A tracker built directly with new has an empty listener list and dispatches to nobody; only
     * getInstance registers the uploaders.
     */
    public EventTracker() {
        screenStack = new ArrayDeque<>();
        recentScreens = new ArrayDeque<>();
        listeners = new ArrayList<>();
        // -1 marks that no id has been stored yet, and it is what bind_account or logout_account
        // report as id_before until the matching setter is called with toThis true.
        boundAccountId = -1;
        logoutAccountId = -1;
    }

    /**
     * Creates the tracker and registers its two listeners on the first call only; later calls
     * return the same object.
     */
    public static EventTracker getInstance() {
        if (null == instance) {
            instance = new EventTracker();
            instance.registerListeners();
        }
        return instance;
    }

    private void registerListeners() {
        listeners.add(new TraceUploader());
        listeners.add(new UrsLogUploader());
    }

    /**
     * Each listener receives the same map instance in registration order, so a listener that
     * changes the map affects the listeners after it.
     */
    private void dispatchEvent(String event, Map<String, Object> data) {
        for (EventListener listener : listeners) {
            listener.onEvent(event, data);
        }
    }

    /**
     * Same fan-out as dispatchEvent, but each listener also receives a category ahead of the event
     * name.
     */
    private void dispatchTypedEvent(String type, String event, Map<String, Object> data) {
        for (EventListener listener : listeners) {
            listener.onTypedEvent(type, event, data);
        }
    }

    /**
     * zone is added only when it is non-null, as its toString form; this is also the only track
     * method that writes the map to Logger before dispatching.
     */
    public void trackDownloadStart(int gameId, String sid, TraceZone zone) {
        Map<String, Object> data = new HashMap<>();
        data.put("game_id", gameId);
        data.put("download_id", sid);
        data.put("t_event", System.currentTimeMillis());
        data.put("network", LoginChecker.getNetworkType());
        data.put("os_ver", Build.VERSION.SDK_INT);
        if (null != zone) {
            data.put("zone", zone.toString());
        }

        // A copy is taken so that later changes to recentScreens do not alter the list already
        // handed to listeners.
        data.put("queue", copyQueue(recentScreens));

        Logger.log(data);
        dispatchEvent("download_start", data);
    }

    /**
     * serverSpeed is sent under max_speed. s3Speed and cdnSpeed are left out of the map entirely
     * when they are 0 or below.
     */
    public void trackDownloadEnd(int gameId, String sid, int serverSpeed, int averSpeed,
                                 int s3Speed, int cdnSpeed) {
        Map<String, Object> data = new HashMap<>();
        data.put("game_id", gameId);
        data.put("download_id", sid);
        data.put("t_event", System.currentTimeMillis());
        data.put("max_speed", serverSpeed);
        data.put("aver_speed", averSpeed);
        data.put("network", LoginChecker.getNetworkType());
        data.put("os_ver", Build.VERSION.SDK_INT);
        if (s3Speed > 0) {
            data.put("s3_speed", s3Speed);
        }
        if (cdnSpeed > 0) {
            data.put("cdn_speed", cdnSpeed);
        }

        dispatchEvent("download_end", data);
    }

    /**
     * Carries the same fields as download_start, including the recent-screen queue, but under the
     * update_start name.
     */
    public void trackUpdateStart(int gameId, String sid, TraceZone zone) {
        Map<String, Object> data = new HashMap<>();
        data.put("game_id", gameId);
        data.put("download_id", sid);
        data.put("t_event", System.currentTimeMillis());
        data.put("network", LoginChecker.getNetworkType());
        data.put("os_ver", Build.VERSION.SDK_INT);
        if (null != zone) {
            data.put("zone", zone.toString());
        }

        data.put("queue", copyQueue(recentScreens));

        dispatchEvent("update_start", data);
    }

    /**
     * Unlike trackDownloadEnd, there are no per-source speed fields.
     */
    public void trackUpdateEnd(int gameId, String sid, int serverSpeed, int averSpeed) {
        Map<String, Object> data = new HashMap<>();
        data.put("game_id", gameId);
        data.put("download_id", sid);
        data.put("t_event", System.currentTimeMillis());
        data.put("network", LoginChecker.getNetworkType());
        data.put("os_ver", Build.VERSION.SDK_INT);
        data.put("max_speed", serverSpeed);
        data.put("aver_speed", averSpeed);

        dispatchEvent("update_end", data);
    }

    public void trackShare(int gameId, String channel, String url, int type, int code, String msg) {
        Map<String, Object> data = new HashMap<>();
        data.put("game_id", gameId);
        data.put("channel", channel);
        data.put("target_url", url);
        data.put("result", type);// 2:失败
        // The error fields are only added for type 2. For example, type 2, code 404 and a null msg
        // give result and errorCode but no errorMessage; any other type sends neither field.
        if (type == 2) {
            data.put("errorCode", code);
            if (null != msg) {
                data.put("errorMessage", msg);
            }
        }
        data.put("t_event", System.currentTimeMillis());

        dispatchEvent("share", data);
    }

    public void trackAppDelete(String pkg) {
        Map<String, Object> data = new HashMap<>();
        data.put("app_name", pkg);
        data.put("t_event", System.currentTimeMillis());
        dispatchEvent("appdelete", data);
    }

    public void trackCommentLike(int uid, int cmtid){
        Map<String, Object> data = new HashMap<>();
        data.put("t_event", System.currentTimeMillis());
        data.put("game_id", uid);
        data.put("like_id", cmtid);
        dispatchEvent("comment_like", data);
    }

    /**
     * Builds a new list in window order, oldest first. The TraceScreenInfo elements are the same
     * objects held in the window.
     */
    private List<TraceScreenInfo> copyQueue(ArrayDeque<TraceScreenInfo> queue) {
        List<TraceScreenInfo> items = new ArrayList<>();
        for (TraceScreenInfo item : queue) {
            items.add(item);
        }
        return items;
    }

    /**
     * Entering pushes screen onto the stack. Exiting first removes the current top and then pushes
     * screen, so the depth stays the same and screen replaces the top. The top read before any
     * removal becomes from_view. The queue sent with the event is the window before this screen is
     * added, and the screen's copy joins the window only after dispatch, so a screen never appears
     * in its own queue. A null screen is ignored, and a null name is overwritten on the passed
     * object itself.
     */
    private void recordScreen(TraceScreenInfo screen, boolean isExit) {
        // 先过滤一堆情况
        if (null == screen) {
            return;
        }
        if (null == screen.name) {
            screen.name = "unknown";
        }

        TraceScreenInfo fromScreen = null;
        // On an empty stack there is no previous screen, so from_view is omitted and even an exit
        // simply pushes.
        if (!screenStack.isEmpty()) {
            fromScreen = screenStack.getLast();
            if (isExit) {
                screenStack.removeLast();
            }
        }
        screenStack.addLast(screen);

        Map<String, Object> data = new HashMap<>();
        data.put("enter_view", screen.name);
        if (screen.isExtra()) {
            data.put("extra_1", screen.getExtra());
        }
        // Of the screen's properties, only uid is forwarded into the event.
        Map<String, Object> screen_prop = screen.getProperties();
        if (null != screen_prop && screen_prop.containsKey("uid")) {
            data.put("uid", screen_prop.get("uid"));
        }

        // The new screen's zone is reported as from_zone; popScreens sets it to a zone named back.
        if (null != screen.zone) {
            data.put("from_zone", screen.zone.toString());
        }
        if (null != fromScreen) {
            data.put("from_view", fromScreen.name);
        }

        data.put("t_event", System.currentTimeMillis());
        data.put("queue", copyQueue(recentScreens));

        dispatchEvent("screen", data);

        recentScreens.addLast(screen.copy());
        // Caps the window at three. For example, A,B,C followed by D leaves B,C,D.
        if (recentScreens.size() > 3) {
            recentScreens.removeFirst();
        }
    }

    public void goBack() {
        popScreens(1);
    }

    /**
     * Example with stack A,B,C,D and count 2: D is taken off, C is discarded, and B becomes the
     * return target, leaving A. D is pushed back to give A,D, and recordScreen(B, true) reports
     * from_view D, then replaces D with B, so the stack ends as A,B.
     */
    public void popScreens(int screen_count) {
        // There must be strictly more screens than are popped so that one remains to return to. A
        // size of 2 with a count of 2 does nothing, and a count of 0 or below is ignored.
        if (screenStack.size() <= screen_count || screen_count <= 0) return;
        TraceScreenInfo lastScreen = screenStack.pollLast();
        for (int i = 0; i < screen_count - 1; ++i) {
            screenStack.removeLast();
        }
        TraceScreenInfo backScreen = screenStack.pollLast();
        // The old top is pushed back so that recordScreen, called with isExit true, reads it as
        // from_view and then removes it.
        screenStack.addLast(lastScreen);
        // Replaces any zone the return target had, so the event's from_zone marks a back
        // navigation.
        backScreen.zone = new TraceZone();
        backScreen.zone.name = "back";
        recordScreen(backScreen, true);
    }

    public void enterScreen(String screen) {
        enterScreenWithZone(screen, null);
    }

    public void enterScreenWithZone(String screen, TraceZone zone) {
        TraceScreenInfo screenInfo = new TraceScreenInfo();
        screenInfo.name = screen;
        screenInfo.zone = zone;
        recordScreen(screenInfo, false);
    }

    /**
     * properties must be non-null, because its entrySet is iterated directly.
     */
    public void enterScreenWithProps(String screen, Map<String, Object> properties) {
        TraceScreenInfo screenInfo = new TraceScreenInfo();
        screenInfo.name = screen;
        for (Map.Entry<String, Object> entry : properties.entrySet()) {
            screenInfo.addProperties(entry.getKey(), entry.getValue());
        }
        recordScreen(screenInfo, false);
    }

    public void exitScreen(String screen) {
        exitScreenWithZone(screen, null);
    }

    /**
     * Because recordScreen is called with isExit true, the named screen replaces the current top
     * instead of being stacked on it.
     */
    public void exitScreenWithZone(String screen, TraceZone zone) {
        TraceScreenInfo screenInfo = new TraceScreenInfo();
        screenInfo.name = screen;
        screenInfo.zone = zone;
        recordScreen(screenInfo, true);
    }

    /**
     * Same top replacement as exitScreenWithZone, with the given properties attached; properties
     * must be non-null.
     */
    public void exitScreenWithProps(String screen, Map<String, Object> properties) {
        TraceScreenInfo screenInfo = new TraceScreenInfo();
        screenInfo.name = screen;
        for (Map.Entry<String, Object> entry : properties.entrySet()) {
            screenInfo.addProperties(entry.getKey(), entry.getValue());
        }
        recordScreen(screenInfo, true);
    }

    public void enterTypedScreen(String name, String type, TraceZone zone) {
        TraceScreenInfo screenInfo = new TraceScreenInfo();
        screenInfo.name = name;
        screenInfo.type = type;
        screenInfo.zone = zone;
        recordScreen(screenInfo, false);
    }

    public void enterUrlScreen(String name, String url) {
        TraceScreenInfo screenInfo = new TraceScreenInfo();
        screenInfo.name = name;
        screenInfo.url = url;
        recordScreen(screenInfo, false);
    }

    /**
     * With toThis true the id is only stored. With false nothing is stored and a bind_account
     * event is sent. For example, with 7 stored, a call with 9 and false sends id_before 7 and
     * id_after 9, and 7 stays stored.
     */
    public void setBoundAccount(int accountId, boolean toThis) {
        if (toThis) {
            boundAccountId = accountId;
        } else {
            // bind 跳转单独打印一条日志
            Map<String, Object> data = new HashMap<>();
            data.put("id_before", boundAccountId);
            data.put("id_after", accountId);
            data.put("t_event", System.currentTimeMillis());
            dispatchEvent("bind_account", data);
        }
    }

    /**
     * Same store-or-report rule as setBoundAccount, but it uses logoutAccountId and the
     * logout_account event.
     */
    public void setLogoutAccount(int accountId, boolean toThis) {
        if (toThis) {
            logoutAccountId = accountId;
        } else {
            // logout 跳转单独打印一条日志
            Map<String, Object> data = new HashMap<>();
            data.put("id_before", logoutAccountId);
            data.put("id_after", accountId);
            data.put("t_event", System.currentTimeMillis());
            dispatchEvent("logout_account", data);
        }
    }

    public void trackVideoPlay(int gameId, String uuid, String url, boolean isPlay, boolean isFullScreen, float pos) {
        Map<String, Object> data = new HashMap<>();
        data.put("game_id", gameId);
        data.put("url", url);
        data.put("isPlay", isPlay);
        data.put("isContinue", isFullScreen);
        data.put("pos", pos);
        data.put("uuid", uuid);
        data.put("t_event", System.currentTimeMillis());
        dispatchTypedEvent("resource", "video_play", data);
    }

    public void trackVideoPlayError(int gameId, String uuid, String url, int errorCode, String info, float pos) {
        Map<String, Object> data = new HashMap<>();
        data.put("game_id", gameId);
        data.put("url", url);
        data.put("errorCode", errorCode);
        data.put("uuid", uuid);
        data.put("pos", pos);
        data.put("info", info);
        data.put("t_event", System.currentTimeMillis());
        dispatchTypedEvent("resource", "video_play_error", data);
    }

    public void trackVideoDownloadError(int gameId, String uuid, String url, int errorCode, String info) {
        Map<String, Object> data = new HashMap<>();
        data.put("game_id", gameId);
        data.put("url", url);
        data.put("errorCode", errorCode);
        data.put("uuid", uuid);
        data.put("info", info);
        data.put("t_event", System.currentTimeMillis());
        dispatchTypedEvent("resource", "video_download_error", data);
    }

    /**
     * call_stack is put even when callStack is null, which HashMap accepts as a null value;
     * trackPayError leaves the key out instead.
     */
    public void trackDatabaseError(String info, List<String> callStack) {
        Map<String, Object> data = new HashMap<>();
        data.put("info", info);
        data.put("call_stack", callStack);
        data.put("t_event", System.currentTimeMillis());
        dispatchTypedEvent("error", "database", data);
    }

    public void trackPayError(String info, List<String> callStack) {
        Map<String, Object> data = new HashMap<>();
        data.put("info", info);
        if (null != callStack) {
            data.put("call_stack", callStack);
        }
        data.put("t_event", System.currentTimeMillis());
        dispatchTypedEvent("pay", "error", data);
    }

    /**
     * Uses the same resource/video_play pair as trackVideoPlay, but the map carries error fields
     * instead of play state.
     */
    public void trackVideoPlayResult(int gameId, String uuid, String url, int errorCode, String info) {
        Map<String, Object> data = new HashMap<>();
        data.put("game_id", gameId);
        data.put("url", url);
        data.put("errorCode", errorCode);
        data.put("uuid", uuid);
        data.put("info", info);
        data.put("t_event", System.currentTimeMillis());
        dispatchTypedEvent("resource", "video_play", data);
    }

    public void trackPackage(int gameId, int errorCode, String info) {
        Map<String, Object> data = new HashMap<>();
        data.put("game_id", gameId);
        data.put("errorCode", errorCode);
        data.put("info", info);
        data.put("t_event", System.currentTimeMillis());
        dispatchTypedEvent("resource", "package", data);
    }

    /**
     * These resource methods forward the caller's map unchanged and add no timestamp.
     * TraceUploader ignores a null map.
     */
    public void trackResourceDownload(Map<String, Object> res) {
        dispatchTypedEvent("resource", "download", res);
    }

    public void trackResourceDownloadError(Map<String, Object> res) {
        dispatchTypedEvent("resource", "download_error", res);
    }

    public void trackResourceDownloadSuccess(Map<String, Object> res) {
        dispatchTypedEvent("resource", "download_success", res);
    }

    public void trackResourceUpdate(Map<String, Object> res) {
        dispatchTypedEvent("resource", "update", res);
    }

    public void trackResourceUpdateError(Map<String, Object> res) {
        dispatchTypedEvent("resource", "update_error", res);
    }

    public void trackResourceUpdateSuccess(Map<String, Object> res) {
        dispatchTypedEvent("resource", "update_success", res);
    }

    public void trackResourceUpdateCancel(Map<String, Object> res) {
        dispatchTypedEvent("resource", "update_cancel", res);
    }

    public void trackResourceCrash(Map<String, Object> res) {
        dispatchTypedEvent("resource", "crash", res);
    }

    public void trackShovelResult(int tp, int extra_id) {
        Map<String, Object> data = new HashMap<>();
        data.put("t_event", System.currentTimeMillis());
        // -1 表示没有 extra_id
        if (-1 != extra_id) {
            data.put("extra_id", extra_id);
        }
        data.put("shovel_reslut", tp);
        dispatchEvent("shovel_result", data);
    }

    public void logHashFlag(HashMap<String, String> data, boolean isStart) {
    }

    public void logHashMap(HashMap<String, String> data) {
    }

    /**
     * Untyped events arrive through onEvent and categorized ones through onTypedEvent; each
     * implementation decides what to keep.
     */
    public interface EventListener {
        public void onTypedEvent(String type, String event, Map<String, Object> data);

        public void onEvent(String event, Map<String, Object> data);
    }
}
