// Stand-in for the Xiaomi push SDK's logger setting (com.xiaomi.mipush.sdk, not served; the app calls it
// as PushLogger): keeps the logger the app sets and writes the push client's log lines to it.
package com.xiaomi.mipush.sdk;

import android.content.Context;

public class PushLogger {

    private static PushLoggerInterface logger;

    public static synchronized void setLogger(Context context, PushLoggerInterface logger) {
        PushLogger.logger = logger;
    }

    static synchronized void log(String content) {
        if (logger != null) {
            logger.log(content);
        }
    }
}
