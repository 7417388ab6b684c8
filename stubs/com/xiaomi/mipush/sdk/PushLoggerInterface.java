// Stand-in for the Xiaomi push SDK's logger interface (com.xiaomi.mipush.sdk, not served; the app names it
// PushLoggerInterface): where the push client writes its log.
package com.xiaomi.mipush.sdk;

public interface PushLoggerInterface {

    void log(String content);

    void log(String content, Throwable t);
}
