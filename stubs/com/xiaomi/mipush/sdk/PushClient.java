// Stand-in for the Xiaomi push SDK's client calls (com.xiaomi.mipush.sdk, not served; the app calls them
// as PushClient): there is no push service here, so registering and the topic calls only record what
// they were given; no result is delivered back.
package com.xiaomi.mipush.sdk;

import android.content.Context;

import java.util.LinkedHashSet;
import java.util.Set;

public class PushClient {

    private static String appId;
    private static String appKey;
    private static final Set<String> subscribedTopics = new LinkedHashSet<>();
    private static final Set<String> disabledTopics = new LinkedHashSet<>();

    public static synchronized void registerPush(Context context, String appId, String appKey) {
        PushClient.appId = appId;
        PushClient.appKey = appKey;
        PushLogger.log("register " + appId);
    }

    public static synchronized void subscribe(Context context, String topic, String category) {
        PushLogger.log("subscribe " + topic);
        subscribedTopics.add(topic);
    }

    public static synchronized void unsubscribe(Context context, String topic, String category) {
        PushLogger.log("unsubscribe " + topic);
        subscribedTopics.remove(topic);
    }

    public static synchronized void enableTopic(Context context, String topic, String category) {
        PushLogger.log("enable topic " + topic);
        disabledTopics.remove(topic);
    }

    public static synchronized void disableTopic(Context context, String topic, String category) {
        PushLogger.log("disable topic " + topic);
        disabledTopics.add(topic);
    }

    public static synchronized String getAppId() {
        return appId;
    }

    public static synchronized String getAppKey() {
        return appKey;
    }

    public static synchronized Set<String> getSubscribedTopics() {
        return new LinkedHashSet<>(subscribedTopics);
    }

    public static synchronized boolean isTopicEnabled(String topic) {
        return !disabledTopics.contains(topic);
    }
}
