/*
 * Declares a persistent key-value store: typed reads that take a caller default, a snapshot of all
 * entries, and writes grouped through an Editor.
 */
package unnamed;

import java.util.Map;

/**
 * Persistent key-value preferences store.
 */
public interface PrefsStore {
    String getString(String key, String defaultValue);

    Editor edit();

    Map<String, ?> getAll();

    boolean isEmpty();

    long getLong(String key, long defaultValue);

    /**
     * Receives the store and the key that changed.
     */
    interface ChangeListener {
        void onChanged(PrefsStore source, String key);
    }

    /**
     * Each editor call returns the editor, so calls can be chained before commit, which returns a
     * boolean.
     */
    interface Editor {
        Editor putLong(String key, long value);

        Editor putInt(String key, int value);

        Editor putFloat(String key, float value);

        Editor putBoolean(String key, boolean value);

        Editor putString(String key, String value);

        Editor remove(String key);

        Editor clear();

        boolean commit();
    }
}
