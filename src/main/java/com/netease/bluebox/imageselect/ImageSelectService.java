/*
 * Android service that does no work and returns null from onBind, so no client receives a binder.
 */
package com.netease.bluebox.imageselect;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class ImageSelectService extends Service {
    public ImageSelectService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
