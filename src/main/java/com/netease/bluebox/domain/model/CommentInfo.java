/*
 * Holds one comment: its author, counts, nested replies and the item it is about. The rich
 * content, images and mentions come from RichViewInfo. canDetail allows opening the commented item
 * only when the nested Extra has a link.
 */
package com.netease.bluebox.domain.model;

import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.netease.bluebox.data.ImageFile;
import com.netease.bluebox.data.User;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A comment (or reply). Read by unnamed.CommentInfoDeserializer, which names the JSON keys:
 * id, like, created_at, type, sub_type, user, reply_count, reply_user, is_liked, gid, uid,
 * replies, content, images, version, comment, reply_comment, comment_type, extra.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CommentInfo extends RichViewInfo {

    @JsonProperty("id") public int id;
    /**
     * The JSON like is a count, not a flag; isLiked is the separate flag.
     */
    @JsonProperty("like") public int likeCount;
    /** Seconds since the epoch. */
    @JsonProperty("created_at") public long publishTime;
    /** What was commented: "game", "thread", "collection"... */
    @JsonProperty("type") public String type;
    /** "reply" for a reply to another comment. */
    @JsonProperty("sub_type") public String subType;
    @JsonProperty("user") public User user;
    @JsonProperty("reply_count") public int replyCount;
    @JsonProperty("reply_user") public User replyUser;
    @JsonProperty("is_liked") public boolean isLiked;
    @JsonProperty("gid") public int gid;
    @JsonProperty("uid") public int uid;
    /**
     * Starts empty, so a comment with no replies key still gives an empty list.
     */
    @JsonProperty("replies") public List<CommentInfo> replies = new ArrayList<>();
    /** 1 for plain-text comments, above 1 for rich text. */
    @JsonProperty("version") public int version;
    /** The plain text of the comment. */
    @JsonProperty("comment") public String comment;
    /**
     * A nested CommentInfo read the same way, so it can itself carry replies and an extra.
     */
    @JsonProperty("reply_comment") public CommentInfo replyComment;
    /**
     * Read from comment_type, not from type.
     */
    @JsonProperty("comment_type") public String messageType;
    /**
     * This is the nested CommentInfo.Extra, which shadows the top-level data Extra; only this one
     * carries the link that canDetail checks.
     */
    @JsonProperty("extra") public Extra extra;

    /**
     * The commented item opens only when it has a link.
     */
    public boolean canDetail() {
        // A null extra, or a null or empty uri, gives false.
        return extra != null && !TextUtils.isEmpty(extra.uri);
    }

    /**
     * The commented item (a game, a collection...): its name, icon and link.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class Extra implements Serializable {
        /**
         * Serializable because CommentInfo is, through RichViewInfo, and holds this object. Here
         * icon is an ImageFile, where GameEditInfo keeps a plain string.
         */
        @JsonProperty("id")   public int id;
        @JsonProperty("name") public String name;
        @JsonProperty("icon") public ImageFile icon;
        @JsonProperty("uri")  public String uri;
    }
}
