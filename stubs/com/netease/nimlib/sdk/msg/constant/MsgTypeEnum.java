// Stand-in for the NetEase IM SDK (nimlib): type of a message.
package com.netease.nimlib.sdk.msg.constant;

public enum MsgTypeEnum {
    text, image, tip, custom
}
