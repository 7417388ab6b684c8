/*
 * One entry of the user's message feed as mapped by Jackson, plus process-wide unread counters
 * shared by all messages. The counters are static fields changed by two methods that lock on the
 * GAMessage class and pick one counter by request type string.
 */
package com.netease.bluebox.data;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.netease.bluebox.domain.model.CommentInfo;

import java.io.Serializable;

/**
 * Сообщение
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class GAMessage implements Serializable {
    private static final long serialVersionUID = 1L;
    public static final String TABLE_NAME = "message";
    public static final String TYPE_MESSAGE = "message";
    public static final String TYPE_COMMENT = "comment";
    public static final String TYPE_CREDIT = "credit";
    //request message type
    public static final String REQUEST_TYPE_ALL = "all";
    public static final String REQUEST_TYPE_MESSAGE = "message";
    public static final String REQUEST_TYPE_INFO = "info";
    public static final String REQUEST_TYPE_NOTIFY = "notify";
    /**
     * The methods below never change unreadNumber.
     */
    public static int unreadNumber = 0;
    public static int unreadMessageNum = 0;
    public static int unreadInfoNum = 0;
    public static int unreadNotifyNum = 0;

    @JsonProperty("id")
    public int id;

    @JsonProperty("mtype")
    public String type;

    /**
     * Message, quote and credit start as empty objects, so they stay non-null when the JSON omits
     * them; comment has no default and is null then.
     */
    @JsonProperty("message")
    public Message message = new Message();

    @JsonProperty("quote")
    public Quote quote = new Quote();

    @JsonProperty("comment")
    public CommentInfo comment;

    @JsonProperty("credit")
    public Credit credit = new Credit();

    @JsonProperty("title")
    public String title;

    @JsonProperty("game_name")
    public String gameName;

    @JsonProperty("content")
    public String content;

    @JsonIgnore
    public String rawContent;

    @JsonProperty("created_at")
    public long createTime;

    @JsonProperty("read")
    public boolean isRead;

    /**
     * Subtracts and clamps at zero; for example, unreadInfoNum 3 minus 5 becomes 0. The literals
     * match REQUEST_TYPE_MESSAGE, INFO and NOTIFY, and any other type, including all, changes
     * nothing.
     */
    public static synchronized void MinuseUnreadNum(String messageType, int minuseNum) {
        if ("message".equals(messageType)) {
            unreadMessageNum -= minuseNum;
            unreadMessageNum = Math.max(0, unreadMessageNum);
        } else if ("info".equals(messageType)) {
            unreadInfoNum -= minuseNum;
            unreadInfoNum = Math.max(0, unreadInfoNum);
        } else if ("notify".equals(messageType)) {
            unreadNotifyNum -= minuseNum;
            unreadNotifyNum = Math.max(0, unreadNotifyNum);
        }
    }

    /**
     * Uses the same type matching as above, so passing all clears nothing.
     */
    public static synchronized void clearUnreadNum(String messageType) {
        if ("message".equals(messageType)) {
            unreadMessageNum = 0;
        } else if ("info".equals(messageType)) {
            unreadInfoNum = 0;
        } else if ("notify".equals(messageType)) {
            unreadNotifyNum = 0;
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public class Message implements Serializable {
        @JsonProperty("title")
        public String title;

        @JsonProperty("sender")
        public String sender;

        @JsonProperty("content")
        public String content;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public class Quote implements Serializable{

        @JsonProperty("type")
        public String type;

        @JsonProperty("created_at")
        public long created_at;

        @JsonProperty("content")
        public String content;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public class Credit implements Serializable{

        @JsonProperty("credit")
        public int credit;

        @JsonProperty("is_received")
        public boolean is_received;
    }
}
