/*
 * Custom IM attachment for mtype "comment_like": it carries the liking user, the liked comment and
 * a created_at time. LikeDataDeserializer binds LikeData key by key from the message's "data"
 * tree. The getters return null or 0 when data is null.
 */
package com.netease.bluebox.im.CustomMessage;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.netease.bluebox.api.ApiService;
import com.netease.bluebox.data.User;
import com.netease.bluebox.domain.model.CommentInfo;

import java.io.IOException;
import java.io.Serializable;

public class LikeAttachment extends CustomAttachment {

    @JsonProperty("data")
    public LikeData data;

    public LikeAttachment() {
        super("comment_like");
    }

    public User getUser() {
        return data == null ? null : data.user;
    }

    /**
     * Returns the comment read from the "comment" key; null when data or that key was absent.
     */
    public CommentInfo getComment() {
        return data == null ? null : data.gameComment;
    }

    public long getTime() {
        return data == null ? 0 : data.createdAt;
    }

    @JsonDeserialize(using = LikeDataDeserializer.class)
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class LikeData implements Serializable {
        @JsonProperty("user")
        public User user;
        /**
         * The JSON key is "comment", and both writing and LikeDataDeserializer use it, so the
         * field name gameComment never appears in JSON.
         */
        @JsonProperty("comment")
        public CommentInfo gameComment;
        @JsonProperty("created_at")
        public long createdAt;
    }

    public static class LikeDataDeserializer extends JsonDeserializer {

        @Override
        public Object deserialize(JsonParser p, DeserializationContext ctxt) throws IOException, JsonProcessingException {
            return parseLikeData(p, ctxt);
        }

        /**
         * Reads the value as a tree and fills only the keys that are present and non-null. User
         * and CommentInfo are bound with the ApiService mapper, and created_at is read with
         * asLong, which gives 0 for non-numeric text.
         */
        public LikeData parseLikeData(JsonParser p, DeserializationContext ctxt) throws IOException, JsonProcessingException {
            JsonNode node = p.readValueAsTree();
            ObjectMapper objectMapper = ApiService.getInstance().mapper;
            if (node == null) {
                return null;
            }

            // A fresh object is returned even when the tree has none of the expected keys, so
            // callers get empty data rather than null.
            LikeData data = new LikeData();

            if (node.hasNonNull("user")) {
                data.user = objectMapper.treeToValue(node.get("user"), User.class);
            }

            if (node.hasNonNull("comment")) {
                data.gameComment = objectMapper.treeToValue(node.get("comment"), CommentInfo.class);
            }

            if (node.hasNonNull("created_at")) {
                data.createdAt = node.get("created_at").asLong();
            }

            return data;
        }
    }
}
