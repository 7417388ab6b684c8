/*
 * Static helpers: a per-type cache key, a check for recognized type numbers, label prefixes and a
 * countdown formatter.
 */
package unnamed;

public class ThreadUtils {
    public static String threadKey(int type) {
        return "thread_" + type;
    }

    public static boolean isKnownType(int type) {
        return type == 0 ||
                type == 1 ||
                type == 2 ||
                type == 3 ||
                type == 14 ||
                type == 4 ||
                type == 5 ||
                type == 6 ||
                type == 7 ||
                type == 8 ||
                type == 9 ||
                type == 21;
    }

    public static String typeLabel(int type) {
        switch (type) {
            // Types 0, 1 and 2 get a bracketed prefix; every other type, even one that isKnownType
            // accepts, gets an empty string.
            case 0: return "[枯萎] ";
            case 1: return "[限时] ";
            case 2: return "[永生] ";
        }
        return "";
    }

    public static String formatCountdown(long secs) {
        if(secs<=0) {
            return "更新中...";
        }
        // Hours are not capped at two digits, so 90061 seconds gives 25:01:01; zero or negative
        // input returns the placeholder.
        long value = secs / 3600;
        String str;
        str = String.format("%02d:%02d:%02d",value,(secs % 3600) / 60,secs % 60);
        return str;
    }
}
