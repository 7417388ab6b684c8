/*
 * Helpers that read the active network from ConnectivityManager and report whether it is connected
 * and what type it is. Each check asks the system again, so a result reflects only the moment of
 * the call. getNetworkType uses the app context, so callers need no context of their own.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.netease.bluebox.AppContext;

/**
 * Network state checks: login and downloads need a connection, and events and uploaded logs carry
 * the network type.
 */
public class LoginChecker {

    public static final String NETWORK_WIFI = "wifi";
    public static final String NETWORK_MOBILE = "mobile";
    public static final String NETWORK_NONE = "none";

    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service is treated like no network, so every check then returns false.
        return manager == null ? null : manager.getActiveNetworkInfo();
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

    /**
     * Login reaches the account service, so it needs a connection.
     */
    public static boolean isLoginAvailable(Context context) {
        return isNetworkAvailable(context);
    }

    /**
     * The current network type of the app: "wifi", "mobile" or "none".
     */
    public static String getNetworkType() {
        Context context = AppContext.getInstance();
        // Wifi is checked before mobile. Since only one active network is read, at most one of the
        // two matches. Any other connected type, such as ethernet, falls through to none.
        if (isWifiConnected(context)) {
            return NETWORK_WIFI;
        } else if (isMobileConnected(context)) {
            return NETWORK_MOBILE;
        }
        return NETWORK_NONE;
    }
}
