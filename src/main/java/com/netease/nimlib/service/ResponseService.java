/*
 * Service-based counterpart of the broadcast wake-up: startAwakeService starts this service by
 * explicit intent, and each onStartCommand reports the wake to the UI awakener singleton, while
 * onCreate only logs. Binding is not supported, since onBind returns null.
 */
package com.netease.nimlib.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.netease.nimlib.awake.UiProcessAwakener;
import com.netease.nimlib.log.NimLog;
import com.netease.nimlib.util.ManifestChecker;

/**
 * UI进程的service，用于响应主进程拉活UI进程的请求（通过Service方式）
 */
public class ResponseService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
        NimLog.info("Push awake UI by Service success, UI process run!");
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NimLog.info("Push awake UI by Service success, UI ResponseService onStartCommand");
        UiProcessAwakener.getInstance().onUiAwake();
        // The return value comes from the base class, so the restart behaviour is the framework
        // default.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static void startAwakeService(Context context) {
        if (context == null) {
            NimLog.error("Push awake UI by Service failed, as context is null");
            return;
        }

        // A missing manifest entry is logged, but the start is still attempted below.
        if (!ManifestChecker.isServiceDeclared(context, ResponseService.class)) {
            NimLog.error("Push awake UI by Service failed, as manifest has not configured");
        }

        Intent intent = new Intent(context, ResponseService.class);
        try {
            context.startService(intent);
        } catch (Throwable throwable) {
            NimLog.error("ResponseService start error " + throwable);
        }
    }

}
