/*
 * Static helpers over IM messages and user profiles. The kind checks test the attachment class and
 * return false for a null message. The field readers look up a key in an extension map. Profile
 * and remote fields come back as text through String.valueOf, while local fields come back as
 * stored.
 */
package unnamed;

import com.netease.bluebox.im.CustomMessage.CommentAttachment;
import com.netease.bluebox.im.CustomMessage.LifeExtendAttachment;
import com.netease.bluebox.im.CustomMessage.LikeAttachment;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.sdk.uinfo.model.NimUserInfo;

import java.util.Map;

/**
 * Tells the kinds of IM notice apart by their attachment class, and reads the extension fields of
 * IM profiles and messages.
 */
public class MessageTypes {

    public static boolean isComment(IMMessage msg) {
        return msg != null && msg.getAttachment() instanceof CommentAttachment;
    }

    public static boolean isLike(IMMessage msg) {
        return msg != null && msg.getAttachment() instanceof LikeAttachment;
    }

    public static boolean isLifeExtend(IMMessage msg) {
        return msg != null && msg.getAttachment() instanceof LifeExtendAttachment;
    }

    /** A field of the profile's extension as text; null when the profile or field is missing. */
    public static String getUserField(NimUserInfo info, String field) {
        // A missing profile, map or key gives null; any other value becomes its String.valueOf, so
        // the number 3 becomes "3".
        if (info == null || info.getExtensionMap() == null) {
            return null;
        }
        Object value = info.getExtensionMap().get(field);
        return value == null ? null : String.valueOf(value);
    }

    /** A field of the message's local extension (kept on this device only). */
    public static Object getMessageField(IMMessage msg, String field) {
        // The message itself must not be null here; a missing map or key gives null.
        Map<String, Object> local = msg.getLocalExtension();
        return local == null ? null : local.get(field);
    }

    /** A field of the message's remote extension (sent with it) as text. */
    public static String getRemoteExtensionValue(IMMessage msg, String field) {
        Map<String, Object> remote = msg.getRemoteExtension();
        Object value = remote == null ? null : remote.get(field);
        return value == null ? null : String.valueOf(value);
    }
}
