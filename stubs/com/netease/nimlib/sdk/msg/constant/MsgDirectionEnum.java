// Stand-in for the NetEase IM SDK (nimlib): direction of a message.
package com.netease.nimlib.sdk.msg.constant;

public enum MsgDirectionEnum {
    Out, In
}
