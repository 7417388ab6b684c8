/*
 * Static helpers for comment screens: draft keys, a user's standing in a group and the group
 * fields that follow from it, API type names and a default group.
 */
package unnamed;

import com.netease.bluebox.domain.model.CommentInfo;

public class CommentUtils {

    /**
     * For example, ("game", "comment") gives "comment_game_comment".
     */
    public static String commentKey(String targetType, String type) {
        return "comment_" + targetType + "_" + type;
    }

    /**
     * Returns 2 if the comment's uid is an owner, 1 if an admin, 0 otherwise, and -2 when either
     * argument is null; owners are checked first, so a uid in both lists gives 2.
     */
    public static int getUserRelation(CommentInfo comment, GroupInfo group) {
        if(comment == null || group == null) return -2;
        for(int uid : group.owner) {
            if(uid == comment.uid) {
                return 2;
            }
        }
        for(int uid : group.admins) {
            if(uid == comment.uid) {
                return 1;
            }
        }
        return 0;
    }

    /**
     * Only relations 2 and 1 have a title; any other relation gives null.
     */
    public static String getExtraField(GroupInfo group, int relation) {
        if(group == null) return null;
        switch(relation) {
            case 2:return group.ownerTitle;
            case 1:return group.adminTitle;
            default:return null;
        }
    }

    /**
     * The relation is not read; any group gives its rights, and no group gives the default.
     */
    public static int getExtraFlags(GroupInfo group, int relation, int defaultValue) {
        return group != null ? group.rights : defaultValue;
    }

    /**
     * Maps a target type to its API name; any other value, null included, gives an empty string.
     */
    public static String toPluralType(String type) {
        if("thread".equals(type)) return "thread";
        if("game".equals(type)) return "games";
        if("collection".equals(type)) return "collections";
        return "";
    }

    public static GroupInfo createDefaultExtra() {
        GroupInfo info = new GroupInfo();
        info.displayMode = 1;
        info.rights = Flags.FLAG_GROUP | Flags.FLAG_64 | Flags.FLAG_4 | Flags.FLAG_128 | Flags.FLAG_32 | Flags.FLAG_16 | Flags.FLAG_2 | Flags.FLAG_8;
        return info;
    }
}
