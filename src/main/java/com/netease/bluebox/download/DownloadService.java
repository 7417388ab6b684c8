/*
 * A short-lived started service: each start resumes the interrupted downloads through
 * DownloadProvider and then stops itself.
 */
package com.netease.bluebox.download;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import unnamed.DownloadProvider;

/**
 * Started when downloads are restored and when the download source changes ("checkNetwork"):
 * starts again the stored downloads that were pending or running, then stops.
 */
public class DownloadService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only; binding is not offered.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        new DownloadProvider(getContentResolver(), getPackageName()).resumeInterrupted();
        // stopSelf(startId) stops only if no newer start has arrived, and START_NOT_STICKY keeps
        // the system from restarting it after the process is killed.
        stopSelf(startId);
        return START_NOT_STICKY;
    }
}
