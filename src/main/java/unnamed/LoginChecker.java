package unnamed;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.netease.bluebox.AppContext;

/**
 * Network state checks: whether a login can be started (it needs the network), whether the
 * device is online, on wifi or on mobile data, and the network type named in reports.
 */
public class LoginChecker {

    public static boolean isLoginAvailable(Activity activity) {
        return isNetworkAvailable(activity);
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isMobileConnected(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /** "wifi", "mobile" or "none", for the current network of the app. */
    public static String getNetworkType() {
        Context context = AppContext.getInstance();
        if (isWifiConnected(context)) {
            return "wifi";
        } else if (isMobileConnected(context)) {
            return "mobile";
        }
        return "none";
    }

    private static NetworkInfo getActiveNetwork(Context context) {
        if (context == null) {
            return null;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }
}
