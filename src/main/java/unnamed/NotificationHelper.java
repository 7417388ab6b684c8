/*
 * Thin wrapper over NotificationManager.cancel for a single id. A missing service is skipped, and
 * an id with nothing shown is left alone.
 */
package unnamed;

import android.app.NotificationManager;
import android.content.Context;

/**
 * Notifications shown by the app or the push service.
 */
public class NotificationHelper {

    /**
     * Removes the shown notification with this id, if it is still there.
     */
    public static void cancelNotification(Context context, int notifyId) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(notifyId);
        }
    }
}
