/*
 * Lets the main process wake the UI process by broadcast: sendAwakeBroadcast sends an explicit
 * intent to this receiver, and its onReceive hands control to the UI awakener singleton.
 */
package com.netease.nimlib.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.netease.nimlib.awake.UiProcessAwakener;
import com.netease.nimlib.log.NimLog;

/**
 * UI进程的receiver，用于响应主进程拉活UI进程的请求（通过Broadcast方式）
 */
public class ResponseReceiver extends BroadcastReceiver {

    public static void sendAwakeBroadcast(Context context) {
        // A null context is only logged; no broadcast is sent.
        if (context == null) {
            NimLog.error("Push awake UI by Broadcast failed, as context is null");
            return;
        }

        Intent intent = new Intent(context, ResponseReceiver.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.sendBroadcast(intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        NimLog.info("Push awake UI by Broadcast success, UI process run!");
        UiProcessAwakener.getInstance().onUiAwake();
    }
}
