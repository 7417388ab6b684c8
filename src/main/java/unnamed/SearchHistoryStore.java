package unnamed;

import android.text.TextUtils;

import java.util.List;
import java.util.regex.Pattern;

/**
 * Keyword history kept in the app preferences as one string: the items joined by a separator
 * word, e.g. "a" and "b" with "bind_split" are stored as "abind_splitb".
 */
public class SearchHistoryStore {

    /**
     * Returns the stored items, or null when nothing is stored under the key.
     */
    public static String[] loadArray(String key, String separator) {
        String value = PrefCache.getAppString(key);
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        return value.split(Pattern.quote(separator));
    }

    public static void saveList(String key, List<String> items, String separator) {
        PrefCache.putAppString(key, TextUtils.join(separator, items));
    }

    public static void remove(String key) {
        PrefCache.removeApp(key);
    }
}
