/*
 * Only presence is tested: any non-null "type" in the account's IM user info closes input,
 * whatever its value.
 */
package unnamed;

/**
 * Chats whose input is closed: the notice accounts (comments, likes, notices...), whose IM
 * profile carries a "type", take no replies.
 */
public class ChatPermissionHelper {

    public static boolean isInputDisabled(String account) {
        return MessageTypes.getUserField(IMManager.getInstance().getUserInfo(account), "type") != null;
    }
}
