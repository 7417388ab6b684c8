/*
 * Persists a list as one preference string under a key and splits it back; loading reverses saving
 * only while no item contains the separator.
 */
package unnamed;

import android.text.TextUtils;

import java.util.List;
import java.util.regex.Pattern;

/**
 * Search keywords kept in the app preferences, one string per key with the items joined by the
 * given separator.
 */
public class SearchHistoryStore {

    /**
     * @return the stored items, or null when nothing is stored under key
     */
    public static String[] loadArray(String key, String separator) {
        String joined = PrefCache.getAppString(key);
        if (TextUtils.isEmpty(joined)) {
            return null;
        }
        // Pattern.quote makes the separator literal, so a "|" or "." splits on that character
        // rather than acting as a regex.
        return joined.split(Pattern.quote(separator));
    }

    public static void saveList(String key, List<String> items, String separator) {
        PrefCache.putAppString(key, TextUtils.join(separator, items));
    }

    public static void remove(String key) {
        PrefCache.removeApp(key);
    }
}
