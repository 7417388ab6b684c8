/*
 * Chooses which chat row class renders a message. Text and tip messages are matched by message
 * type; other messages are matched by the runtime class of their attachment against a static
 * registry, walking up superclasses and interfaces until a registered class is found. Anything
 * unmatched falls back to UnknownMessageItem.
 */
package unnamed;

import com.netease.bluebox.im.CustomMessage.NoticeAttachment;
import com.netease.nimlib.sdk.msg.attachment.ImageAttachment;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;

import java.util.HashMap;

// message factory
public class MessageItemFactory {

    /**
     * While null, tip messages fall back to UnknownMessageItem.
     */
    private static Class<? extends ChatMessageItem> tipItemClass;
    private static HashMap<Class<? extends MsgAttachment>, Class<? extends ChatMessageItem>> attachmentItemMap = new HashMap<>();

    static {
        register(ImageAttachment.class, PictureMessageItem.class);
        register(NoticeAttachment.class, NoticeMessageItem.class);
    }

    /**
     * Registering the same attachment class again replaces the earlier mapping.
     */
    public static void register(Class<? extends MsgAttachment> attachClass, Class<? extends ChatMessageItem> messageItemClass) {
        attachmentItemMap.put(attachClass, messageItemClass);
    }

    public static Class<? extends ChatMessageItem> getItemClass(IMMessage message) {
        Class<? extends ChatMessageItem> itemClass = null;
        if (message.getMsgType() == MsgTypeEnum.text) {
            itemClass = TextMessageItem.class;
        } else if (message.getMsgType() == MsgTypeEnum.tip) {// 提示
            itemClass = tipItemClass == null ? UnknownMessageItem.class : tipItemClass;
        } else if (message.getAttachment() != null) {// 其他类型，根据MsgAttachment映射
            Class<? extends MsgAttachment> cls = message.getAttachment().getClass();
            // Example: an attachment that subclasses ImageAttachment misses on its own class, then
            // matches ImageAttachment on the next step and gets PictureMessageItem.
            while (itemClass == null && cls != null) {
                itemClass = attachmentItemMap.get(cls);
                if (itemClass == null) {
                    cls = getSuperAttachmentClass(cls);
                }
            }
        }

        if (itemClass == null) {
            itemClass = UnknownMessageItem.class;
        }

        return itemClass;
    }

    /**
     * 支持的消息类型数（含未知消息）
     * @return 数量
     */
    public static int getTypeCount() {
        // The two extra types are text and unknown, added to one per registered attachment class.
        return attachmentItemMap.size() + 2;
    }


    public static Class<? extends MsgAttachment> getSuperAttachmentClass(Class<? extends MsgAttachment> attClass) {
        Class<?> superClass = attClass.getSuperclass();
        // The superclass is preferred; only when it is not an attachment type is the first
        // MsgAttachment interface returned, so a single path upward is followed.
        if (superClass != null && MsgAttachment.class.isAssignableFrom(superClass)) {
            return (Class<? extends MsgAttachment>) superClass;
        }

        for (Class<?> cls : attClass.getInterfaces()) {
            if (MsgAttachment.class.isAssignableFrom(cls)) {
                return (Class<? extends MsgAttachment>) cls;
            }
        }

        return null;
    }
}
