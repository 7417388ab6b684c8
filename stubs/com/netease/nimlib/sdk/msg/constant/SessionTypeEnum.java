// Stand-in for the NetEase IM SDK (nimlib): session type of a message.
package com.netease.nimlib.sdk.msg.constant;

public enum SessionTypeEnum {
    None, P2P, Team, ChatRoom
}
