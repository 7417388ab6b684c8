/*
 * Tokenizes comma-separated names into a fresh mutable list.
 */
package unnamed;

import java.util.ArrayList;

/**
 * Splits a comma-separated list of names, as stored by DownloadUtils.joinList and sent in an
 * expansion's origin_name.
 */
public class StringHelper {

    /**
     * A null or empty text gives an empty list; blank entries are dropped and entries trimmed.
     */
    public static ArrayList<String> splitToList(String text) {
        ArrayList<String> list = new ArrayList<>();
        if (text != null) {
            // For example, " a, ,b," gives ["a", "b"]: split drops the trailing empty piece, and
            // the blank middle one fails the length check.
            for (String item : text.split(",")) {
                String name = item.trim();
                if (name.length() > 0) {
                    list.add(name);
                }
            }
        }
        return list;
    }
}
