/*
 * Integer codes for like, reply, delete and sort actions, held as public static fields.
 */
package unnamed;

public class ActionCodes {
    public static int ACTION_LIKE = 0x1004;
    public static int ACTION_REPLY = 0x1005;
    public static int ACTION_DELETE = 0x1006;
    public static int ACTION_SORT = 4200;
}
