/*
 * Serializable holder for a chat room's name, announcement, broadcast URL and extension map. Each
 * field is set and read through plain accessors with no checks, so any field never set stays null.
 */
package com.netease.nimlib.sdk.chatroom.model;

import java.io.Serializable;
import java.util.Map;

/**
 * 聊天室更新信息封装类
 */
public class ChatRoomUpdateInfo implements Serializable {
    private String name;
    private String announcement;
    private String broadcastUrl;

    // 更新的扩展字段的key-value键值对Map
    private Map<String, Object> extension;

    public String getAnnouncement() {
        return announcement;
    }

    public String getBroadcastUrl() {
        return broadcastUrl;
    }

    public Map<String, Object> getExtension() {
        return extension;
    }

    public String getName() {
        return name;
    }

    public void setAnnouncement(String announcement) {
        this.announcement = announcement;
    }

    public void setBroadcastUrl(String broadcastUrl) {
        this.broadcastUrl = broadcastUrl;
    }

    /**
     * Stores the caller's map reference as given, so later changes to that map show through
     * getExtension.
     */
    public void setExtension(Map<String, Object> extension) {
        this.extension = extension;
    }

    public void setName(String name) {
        this.name = name;
    }
}
