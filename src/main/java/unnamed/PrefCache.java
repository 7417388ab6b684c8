/*
 * Reads and writes SharedPreferences in three groups of files: the app-wide "app_cache", the
 * per-user "user_cache_<uid>", and named "<name>_<uid>" files. Every write goes through commit(),
 * so it is saved to disk before the call returns. Objects are stored with Java serialization and
 * written as uppercase hex strings: putUserObject encodes with toHex, and getUserObject decodes
 * with fromHex. Each method opens its preferences from AppContext on every call and keeps no
 * fields.
 */
package unnamed;

import android.app.Activity;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.netease.bluebox.AppContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Preferences manager
 * 
 */
public class PrefCache {

    public static SharedPreferences getAppPrefs() {
        return AppContext.getInstance().getSharedPreferences(
                "app_cache", Activity.MODE_PRIVATE);
    }

    public static SharedPreferences getUserPrefs(int uid) {
        // Each uid gets its own file; for example, uid 42 uses "user_cache_42".
        return AppContext.getInstance().getSharedPreferences(
                "user_cache" + "_" + uid, Activity.MODE_PRIVATE);
    }

    // ----------------- app cache ----------------- //

    public static void putAppBoolean(String key, boolean value) {
        commitBoolean(getAppPrefs(), key, value);
    }

    public static void putAppString(String key, String value) {
        commitString(getAppPrefs(), key, value);
    }

    public static void putAppInt(String key, int value) {
        commitInt(getAppPrefs(), key, value);
    }

    /**
     * All entries go through one editor and one commit, so the batch is written in a single step.
     * A null map writes nothing.
     */
    public static void putAppAll(Map<String, String> kvs) {
        if (kvs != null) {
            SharedPreferences.Editor editor = getAppPrefs().edit();
            Iterator<Map.Entry<String, String>> iter = kvs.entrySet()
                    .iterator();
            while (iter.hasNext()) {
                Map.Entry<String, String> dst = iter.next();
                editor.putString(dst.getKey(), dst.getValue());
            }
            editor.commit();
        }
    }

    /**
     * Returns a boxed value made from the primitive result, so it is never null.
     */
    public static Boolean getAppBoolean(String key, boolean defaultValue) {
        return getAppPrefs().getBoolean(key, defaultValue);
    }

    /**
     * @return null if no such key
     */
    public static String getAppString(String key) {
        // putAppString stores null as "", so a key written with a null value reads back as "" here
        // and not as null.
        return getAppPrefs().getString(key, null);
    }

    public static int getAppInt(String key, int defaultValue) {
        return getAppPrefs().getInt(key, defaultValue);
    }

    public static void removeApp(String key) {
        commitRemove(getAppPrefs(), key);
    }

    // ----------------- user cache ----------------- //

    public static void putUserLong(int uid, String key, long value) {
        commitLong(getUserPrefs(uid), key, value);
    }

    public static long getUserLong(int uid, String key, long defValue) {
        return getUserPrefs(uid).getLong(key, defValue);
    }

    public static void putUserInt(int uid, String key, int value) {
        commitInt(getUserPrefs(uid), key, value);
    }

    public static int getUserInt(int uid, String key, int defValue) {
        return getUserPrefs(uid).getInt(key, defValue);
    }

    public static Set<String> getUserStringSet(int uid, String key, Set<String> defValues) {
        return getUserPrefs(uid).getStringSet(key, defValues);
    }

    public static void putUserBoolean(int uid, String key, boolean value) {
        commitBoolean(getUserPrefs(uid), key, value);
    }

    public static boolean getUserBoolean(int uid, String key, boolean defValue) {
        return getUserPrefs(uid).getBoolean(key, defValue);
    }

    /**
     * The file is named preferenceName plus "_" plus the uid; for example, ("draft", 7) gives
     * "draft_7", and "user_cache" would give the same file as getUserPrefs. A value of an
     * unsupported type is not stored, but the commit still runs.
     */
    public static void putObjectInPrefs(int uid,
                                        String preferenceName,
                                        String key,
                                        Object value) {
        SharedPreferences preferences = AppContext
                .getInstance().getSharedPreferences(
                        preferenceName + "_" + uid,
                        Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        putEditorValue(editor, key, value);
        editor.commit();
    }

    /**
     * Reads from the same "<preferenceName>_<uid>" file that putObjectInPrefs writes.
     */
    public static long getLongFromPrefs(int uid,
                                        String preferenceName,
                                        String key,
                                        long defaultValue) {
        SharedPreferences preferences = AppContext
                .getInstance().getSharedPreferences(
                        preferenceName + "_" + uid,
                        Activity.MODE_PRIVATE);
        return preferences.getLong(key, defaultValue);
    }

    public static void removeUserKey(int uid, String key) {
        SharedPreferences preferences = getUserPrefs(uid);
        SharedPreferences.Editor editor = preferences.edit();
        // Removes the key from "user_cache_<uid>" and commits right away; a key that is not there
        // leaves the file as it was.
        editor.remove(key);
        editor.commit();
    }


    // ----------------- custom serializable object ----------------- //

    /**
     * Note: keep in mind about confidentiality
     */
    public static void putUserObject(int uid, String key,
            Object value) {
        // The value must be serializable; otherwise the exception is logged and nothing is stored.
        // The bytes are saved as a hex string because SharedPreferences cannot hold raw bytes.
        try {
            SharedPreferences prefs = getUserPrefs(uid);
            SharedPreferences.Editor editor = prefs.edit();

            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            ObjectOutputStream oo = new ObjectOutputStream(bo);

            oo.writeObject(value);

            editor.putString(key, toHex(bo.toByteArray()));
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error(e.toString());
        }
    }

    /**
     * Each byte becomes two uppercase hex digits, with a leading zero where needed; for example,
     * 0x0A gives "0A" and -1 gives "FF". A null array gives null and an empty array gives "".
     */
    private static String toHex(byte[] bytes) {
        if (bytes == null) {
            return null;
        }

        if (bytes.length == 0) {
            return "";
        }

        StringBuffer buffer = new StringBuffer(
                bytes.length);

        for (int i = 0; i < bytes.length; i++) {
            String hex = Integer.toHexString(0xFF & bytes[i]);

            if (hex.length() < 2) {
                buffer.append(0);
            }
            buffer.append(hex.toUpperCase());
        }

        return buffer.toString();
    }

    /**
     * @return null if not found
     */
    public static Object getUserObject(int uid, String key) {
        // Returns null when the key is missing, when the stored string is empty, or when one of
        // the caught exceptions happens while decoding. The key must hold a string, because
        // getString throws ClassCastException for other types and that exception is not caught.
        Object obj = null;
        try {
            SharedPreferences prefs = getUserPrefs(uid);

            if (prefs.contains(key)) {
                String objStr = prefs.getString(key, "");

                if (!TextUtils.isEmpty(objStr)) {
                    byte[] bb = fromHex(objStr);
                    ByteArrayInputStream bi = new ByteArrayInputStream(bb);
                    ObjectInputStream oi = new ObjectInputStream(bi);

                    obj = oi.readObject();
                }
            }
        } catch (StreamCorruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return obj;
    }

    /**
     * The input is uppercased and trimmed first. An odd length or any non-hex character returns
     * null.
     */
    private static byte[] fromHex(String hexString) {
        String upper = hexString.toUpperCase().trim();

        if (upper.length() % 2 != 0) {
            return null;
        }

        byte[] result = new byte[upper.length() / 2];
        int k;

        // k is the index of the low digit and is odd, so k / 2 equals i / 2, the index of the byte
        // being built. For example, "1F" gives 16 from '1' and 15 from 'F', so result[0] is 31,
        // while "FF" gives 255, which is stored as -1.
        for (int i = 0; i < upper.length(); i = k + 1) {
            k = i + 1;

            char high = upper.charAt(i);
            int j;

            if ((high >= '0') && (high <= '9')) {
                j = (high - '0') * 16;
            } else {
                if ((high < 'A') || (high > 'F')) {
                    return null;
                }

                j = 16 * (10 + (high - 'A'));
            }

            char low = upper.charAt(k);
            int m;

            if ((low >= '0') && (low <= '9')) {
                m = low - '0';
            } else if ((low >= 'A') && (low <= 'F')) {
                m = 10 + (low - 'A');
            } else {
                return null;
            }

            int value = j + m;

            result[(k / 2)] = ((byte) value);
        }
        return result;
    }

    // ----------------- helpers ----------------- //

    private static void commitBoolean(SharedPreferences prefs, String key,
            boolean value) {

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    private static void commitString(SharedPreferences prefs, String key,
            String value) {

        SharedPreferences.Editor editor = prefs.edit();
        // A null value is stored as the empty string rather than removing the key.
        editor.putString(key, (value == null) ? "" : value);
        editor.commit();
    }

    private static void commitInt(
            SharedPreferences prefs,
            String key,
            int value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    private static void commitLong(
            SharedPreferences prefs,
            String key,
            long value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    private static void commitRemove(
            SharedPreferences prefs,
            String key) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(key);
        editor.commit();
    }

    /**
     * Chooses the typed put method from the value's runtime type; a null value, or a type not
     * listed, writes nothing. A Set is cast without checks and must hold only strings.
     */
    private static void putEditorValue(SharedPreferences.Editor editor, String key, Object value) {
        if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Set) {
            editor.putStringSet(key, (Set<String>) value);
        }
    }
}
