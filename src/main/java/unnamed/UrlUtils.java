/*
 * Null-tolerant helpers for lists, strings and equality, plus builders for the URL patterns the
 * router registers: scheme wildcards and ypwv2 activity and action URLs.
 */
package unnamed;

import android.net.Uri;

import java.util.Collection;
import java.util.List;

public class UrlUtils {

    public static boolean isEmptyList(List s) {
        return s == null || s.isEmpty();
    }

    public static boolean isEmptyString(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean equalsNullSafe(Object lhs, Object rhs) {
        // Two nulls are equal; a single null is not.
        return lhs == null && rhs == null || lhs != null && rhs != null && lhs.equals(rhs);
    }

    /**
     * Needs the same size and equal elements at each index, so order matters: [a, b] and [b, a]
     * differ.
     */
    public static boolean listsEqual(List lhs, List rhs) {
        if (lhs == null && rhs == null) return true;
        if (lhs == null && rhs != null) return false;
        if (lhs != null && rhs == null) return false;
        if (lhs.size() != rhs.size()) return false;
        for (int i = 0; i < lhs.size(); i++) {
            Object o1 = lhs.get(i);
            Object o2 = rhs.get(i);
            if (!equalsNullSafe(o1, o2)) {
                return false;
            }
        }
        return true;
    }

    public static boolean containsAllSafe(Collection src, Collection dest) {
        // A null src matches only a null dest.
        return src == null ? (dest == null) : (src.containsAll(dest));
    }

    public static Uri buildSchemeUri(String name) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(name).authority("*");
        return builder.build();
    }

    public static UriSpec activityUrl(String name) {
        UriSpec spec = new UriSpec();
        spec.setScheme("ypwv2").setAuthority("activity").addPathSegment(name);
        return spec;
    }

    public static UriSpec actionUrl(String name) {
        UriSpec spec = new UriSpec();
        spec.setScheme("ypwv2").setAuthority("action").addPathSegment(name);
        return spec;
    }


}
