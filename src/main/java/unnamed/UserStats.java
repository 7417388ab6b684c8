/*
 * Keeps the tagged user's id and name in static fields shared across the process; each setter
 * overwrites the previous value.
 */
package unnamed;

/**
 * The user the statistics are tagged with; set on login and account switch.
 */
public class UserStats {

    private static String userId;
    private static String userName;

    public static void setUserId(String id) {
        userId = id;
    }

    public static void setUserName(String name) {
        userName = name;
    }
}
