// Stand-in for the NetEase IM SDK (nimlib): turns a custom attachment's JSON back into an
// attachment; registered with MsgService.registerCustomAttachmentParser.
package com.netease.nimlib.sdk.msg.attachment;

import java.io.Serializable;

public interface MsgAttachmentParser extends Serializable {
    MsgAttachment parse(String attach);
}
