/*
 * Integer bit constants meant to be combined into a mask, plus team-rights bits; hasFlags tests
 * whether a mask carries every requested bit.
 */
package unnamed;

public class Flags {

    public static int FLAG_NONE = 0;
    public static int FLAG_2 = 2;
    public static int FLAG_4 = 4;
    public static int FLAG_8 = 8;
    public static int FLAG_16 = 16;
    public static int FLAG_32 = 32;
    public static int FLAG_64 = 64;
    public static int FLAG_128 = 128;
    /**
     * Equals 4 + 32 + 64 + 128 = 228.
     */
    public static int FLAG_GROUP = FLAG_4 | FLAG_32 | FLAG_64 | FLAG_128;
    public static int FLAG_256 = 256;
    public static int FLAG_512 = 512;
    public static int FLAG_1024 = 1024;
    public static int FLAG_2048 = 2048;
    public static int FLAG_4096 = 4096;
    public static int FLAG_8192 = 8192;
    public static int FLAG_131072 = 131072; // 0x20000
    public static int FLAG_262144 = 262144; // 0x40000
    public static int FLAG_524288 = 524288; // 0x80000
    public static int FLAG_1048576 = 1048576; // 0x100000
    public static int FLAG_2097152 = 2097152; // 0x200000

    // Bits of a team member's rights (MemberRights.rights): may read the team's feed, may manage
    // the team (review applications). The backend stand-in sets the same bits.
    public static int TEAM_VIEW_FEEDS = 1;
    /**
     * Shares value 2 with FLAG_2, so a rights value and a flag mask can't be told apart by their
     * bits alone.
     */
    public static int TEAM_MANAGE = 2;

    public static boolean hasFlags(int originFlags, int checkFlags) {
        // Every requested bit must be set: hasFlags(228, 36) is true, hasFlags(4, 36) is false,
        // and a checkFlags of 0 is always true.
        return (originFlags & checkFlags) == checkFlags;
    }
}
