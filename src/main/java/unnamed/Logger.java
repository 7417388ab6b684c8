/*
 * Static facade over android.util.Log. Every call first checks one shared enabled flag, so nothing
 * is written once the flag is off. Calls that pass only a message use the fixed tag, and messages
 * with arguments go through String.format. Config and Settings only hold that flag, and setEnabled
 * returns Settings so calls can be chained.
 */
package unnamed;

import android.util.Log;

/**
 * App log: a message alone goes under the default tag, a tag and message pair under that tag.
 * Switched off as a whole through getConfig().getSettings().setEnabled(false).
 */
public class Logger {

    private static final String TAG = "bluebox";

    /**
     * Single static instance whose flag every log call reads.
     */
    private static final Config config = new Config();

    public static Config getConfig() {
        return config;
    }

    public static class Config {
        private final Settings settings = new Settings();

        public Settings getSettings() {
            return settings;
        }
    }

    public static class Settings {
        private boolean enabled = true;

        public Settings setEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public boolean isEnabled() {
            return enabled;
        }
    }

    /**
     * Reads the field directly rather than through the getters, with the same result.
     */
    private static boolean on() {
        return config.settings.enabled;
    }

    /**
     * A null message is logged as the text null instead of failing. Without arguments the message
     * is used as is, so a lone % in it is never read as a format specifier. With arguments, a bad
     * format makes String.format throw.
     */
    private static String format(String message, Object... args) {
        if (message == null) {
            return "null";
        }
        return args == null || args.length == 0 ? message : String.format(message, args);
    }

    public static void verbose(String message, Object... args) {
        if (on()) Log.v(TAG, format(message, args));
    }

    public static void d(String message, Object... args) {
        if (on()) Log.d(TAG, format(message, args));
    }

    public static void d(String tag, String message) {
        if (on()) Log.d(tag, message);
    }

    public static void debug(String message, Object... args) {
        if (on()) Log.d(TAG, format(message, args));
    }

    public static void debug(String tag, String message) {
        if (on()) Log.d(tag, message);
    }

    public static void info(String message, Object... args) {
        if (on()) Log.i(TAG, format(message, args));
    }

    public static void info(String tag, String message) {
        if (on()) Log.i(tag, message);
    }

    public static void warn(String tag, String message) {
        if (on()) Log.w(tag, message);
    }

    /**
     * Takes any object and logs its String.valueOf, so a null message is written as null.
     */
    public static void error(Object message) {
        if (on()) Log.e(TAG, String.valueOf(message));
    }

    public static void error(String tag, String message) {
        if (on()) Log.e(tag, message);
    }

    public static void error(String tag, String message, Throwable t) {
        if (on()) Log.e(tag, message, t);
    }

    public static void errorWithTag(String tag, String message) {
        error(tag, message);
    }

    public static void log(Object message) {
        if (on()) Log.d(TAG, String.valueOf(message));
    }

    public static void log(String message, Object... args) {
        if (on()) Log.d(TAG, format(message, args));
    }

    public static void log(String tag, String message) {
        if (on()) Log.d(tag, message);
    }

    public static void log(String tag, String message, Throwable t) {
        if (on()) Log.d(tag, message, t);
    }

    public static void logMessage(String message) {
        log(message);
    }

    public static void logException(String message, Throwable t) {
        if (on()) Log.e(TAG, message, t);
    }

    /**
     * Logs each element of a collection, or each entry of a map, on its own line.
     */
    public static void dump(Object items) {
        // Does nothing at all when logging is off, so the collection is not even walked.
        if (!on()) return;
        // A map is replaced by its entry set, so each entry gets its own line. Any other value
        // that is not Iterable is logged once as a whole.
        if (items instanceof java.util.Map) {
            items = ((java.util.Map<?, ?>) items).entrySet();
        }
        if (items instanceof Iterable) {
            for (Object item : (Iterable<?>) items) {
                Log.d(TAG, String.valueOf(item));
            }
        } else {
            Log.d(TAG, String.valueOf(items));
        }
    }
}
