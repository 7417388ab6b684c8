/*
 * Writes debug log lines through android.util.Log, either under a tag the caller gives or under a
 * tag built from the calling class's simple name with the prefix "YoPay-". One static flag
 * switches logging for every caller at once.
 */
package unnamed;

import android.util.Log;

public class PayLogger {
    private static boolean enabled = true;

    public static void log(String message) {
        if (enabled) {
            // The tag is worked out on every call by building a new stack trace, so this overload
            // costs more than the one that takes a tag.
            Log.d("YoPay-" + getCallerTag(), message);
        }
    }

    public static void log(String tag, String message) {
        if (enabled) {
            Log.d(tag, message);
        }
    }

    private static String getCallerTag() {
        // Index 2 skips getCallerTag and log(String), which leaves the class that called log.
        StackTraceElement caller = new Exception().getStackTrace()[2];
        String callerName = caller.getClassName();
        int lastDot = callerName.lastIndexOf(".");
        // For example, a.b.Foo$1 gives Foo$1 here; with no dot, lastIndexOf returns -1 and the
        // whole name is kept.
        String firstTag = callerName.substring(lastDot + 1, callerName.length());
        // Inner and anonymous classes reduce to their outer name; for example, Foo$1 becomes Foo.
        int dollar = firstTag.indexOf("$");
        String realTag;
        if (dollar != -1) {
            realTag = firstTag.substring(0, dollar);
        } else {
            realTag = firstTag;
        }
        return realTag;
    }
}
