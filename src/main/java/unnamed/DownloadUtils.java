/*
 * Turns a list of strings into the single comma-separated text that a download row keeps in one
 * column.
 */
package unnamed;

import java.util.List;

/**
 * Helpers for the stored download rows.
 */
public class DownloadUtils {

    /**
     * Joins names with "," for a text column; StringHelper.splitToList reads them back. A null or
     * empty list gives "".
     */
    public static String joinList(List<String> list) {
        StringBuilder builder = new StringBuilder();
        if (list != null) {
            for (String item : list) {
                // A comma goes before every item but the first, so ["a","b"] gives "a,b" and a
                // one-item list has no comma.
                if (builder.length() > 0) {
                    builder.append(',');
                }
                builder.append(item);
            }
        }
        return builder.toString();
    }
}
