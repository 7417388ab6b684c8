/*
 * Keeps the names in one static map shared by the whole process. Both methods lock the class, and
 * get returns null for an account that was never put.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

/**
 * In-memory cache of the names shown for third-party bound accounts, keyed by the bound account
 * value.
 */
public class AccountCache {

    private static final Map<String, String> names = new HashMap<>();

    public static synchronized String get(String bindAccount) {
        return names.get(bindAccount);
    }

    public static synchronized void put(String bindAccount, String name) {
        names.put(bindAccount, name);
    }
}
