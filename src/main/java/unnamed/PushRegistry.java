/*
 * Sets up push messaging: registration, logging and topic switches. initPush registers with the
 * push client only in the main process, but installs the logger and applies the three topic
 * switches in every process that calls it. Topic switches come from the push_setting preferences,
 * each defaulting to enabled. getInstance creates one shared registry on first use.
 */
package unnamed;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.netease.bluebox.AppContext;
import com.xiaomi.mipush.sdk.PushClient;
import com.xiaomi.mipush.sdk.PushLogger;
import com.xiaomi.mipush.sdk.PushLoggerInterface;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PushRegistry {
    private static PushRegistry instance = null;

    public static PushRegistry getInstance() {
        if (instance == null) {
            instance = new PushRegistry();
        }
        return instance;
    }

    public void initPush() {
        if (isMainProcess()) {
            // 注册推送
            PushClient.registerPush(AppContext.getInstance(), "PUSH_APP_ID", "PUSH_APP_KEY");
        }

        // 设置日志输出
        PushLoggerInterface customLogger = new PushLoggerInterface() {
            @Override
            public void log(String content, Throwable t) {
                // Push library log lines go to the app logger under the PushManager tag, keeping
                // the throwable when one is given.
                Logger.log("PushManager", content, t);
            }
            @Override
            public void log(String content) {
                Logger.log("PushManager", content);
            }
        };
        PushLogger.setLogger(AppContext.getInstance(), customLogger);

        // Mode 0 is the private mode; a missing key counts as enabled, so a fresh install receives
        // all three topics.
        SharedPreferences pref = AppContext.getInstance().getSharedPreferences("push_setting", 0);
        boolean recommend = pref.getBoolean("topic_recommend", true);
        boolean collection = pref.getBoolean("topic_collection", true);
        boolean message = pref.getBoolean("topic_message", true);

        setTopicEnabled("recommend", recommend);
        setTopicEnabled("collection", collection);
        setTopicEnabled("message", message);
    }

    private boolean isMainProcess() {
        ActivityManager am = ((ActivityManager) AppContext.getInstance().getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        String mainProcessName = AppContext.getInstance().getPackageName();
        int myPid = android.os.Process.myPid();
        if (processInfos != null) {
            for (ActivityManager.RunningAppProcessInfo info : processInfos) {
                // The main process is the one whose name equals the package name; both pid and
                // name must match, and a null process list counts as not main.
                if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Static, so shared across instances; keyed by the new id and holding the original one.
     */
    private static Map<Integer, Integer> idMapping = new HashMap<>();

    public void putIdMapping(int orign, int newId) {
        idMapping.put(newId, orign);
    }

    public void subscribeTopic(String topic) {
        PushClient.subscribe(AppContext.getInstance(), topic, null);
    }

    public void unsubscribeTopic(String topic) {
        PushClient.unsubscribe(AppContext.getInstance(), topic, null);
    }

    private void setTopicEnabled(String topic, boolean enabled) {
        if (enabled) {
            PushClient.enableTopic(AppContext.getInstance(), topic, null);
        } else {
            PushClient.disableTopic(AppContext.getInstance(), topic, null);
        }
    }
}
