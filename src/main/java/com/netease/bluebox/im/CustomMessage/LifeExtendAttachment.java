/*
 * Custom IM attachment for mtype "life_extend". Its data holds a sender, a receiving user, a
 * title, a content text, a created_at time and an optional link target with uri, title and icon.
 * LifeExtendDeserializer builds LifeExtend field by field from the "data" tree. The getters expose
 * the sender, title, content and time, and return null or 0 when data is null.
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

import java.io.IOException;
import java.io.Serializable;

/**
 * There are no class-level Jackson annotations here, so null fields of this wrapper are still
 * written, and unknown top-level keys are not skipped when Jackson binds this class directly; the
 * parser avoids that by binding only the "data" subtree.
 */
public class LifeExtendAttachment extends CustomAttachment {

    @JsonProperty("data")
    public LifeExtend data;

    public LifeExtendAttachment() {
        super("life_extend");
    }

    public User getUser() {
        return data == null ? null : data.user;
    }

    public String getTitle() {
        return data == null ? null: data.title;
    }

    public String getContent() {
        return data == null ? null : data.content;
    }

    public long getTime() {
        return data == null ? 0: data.createdAt;
    }

    @JsonDeserialize(using = LifeExtendDeserializer.class)
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public  static class LifeExtend implements Serializable {
        @JsonProperty("user")
        public User user;
        @JsonProperty("to_user")
        public User toUser;
        @JsonProperty("title")
        public String title;
        @JsonProperty("content")
        public String content;
        @JsonProperty("created_at")
        public long createdAt;
        @JsonProperty("target")
        public Target target;
    }

    /**
     * Target has no custom deserializer; it is bound by normal bean binding, and unknown keys
     * inside "target" are ignored.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class Target implements Serializable {
        @JsonProperty("uri")
        public String uri;
        @JsonProperty("title")
        public String title;
        @JsonProperty("icon")
        public String icon;
    }

    public static class LifeExtendDeserializer extends JsonDeserializer {

        @Override
        public Object deserialize(JsonParser p, DeserializationContext ctxt) throws IOException, JsonProcessingException {
            return parseLifeExtend(p, ctxt);
        }

        /**
         * Each of the six keys is copied only when present and non-null; for example {"title":"x"}
         * yields a LifeExtend with title "x", null users, content and target, and createdAt 0.
         */
        public LifeExtend parseLifeExtend(JsonParser p, DeserializationContext ctxt) throws IOException {
            JsonNode node = p.readValueAsTree();
            ObjectMapper objectMapper = ApiService.getInstance().mapper;
            if (node == null) {
                return null;
            }

            LifeExtend extend = new LifeExtend();
            if (node.hasNonNull("user")) {
                extend.user = objectMapper.treeToValue(node.get("user"), User.class);
            }

            if (node.hasNonNull("to_user")) {
                extend.toUser = objectMapper.treeToValue(node.get("to_user"), User.class);
            }

            if (node.hasNonNull("title")) {
                // asText turns a non-text value into its text form, so a numeric title such as 5
                // becomes "5".
                extend.title = node.get("title").asText();
            }

            if (node.hasNonNull("content")) {
                extend.content = node.get("content").asText();
            }

            if (node.hasNonNull("created_at")) {
                extend.createdAt = node.get("created_at").asLong();
            }

            if (node.hasNonNull("target")) {
                // The nested target goes through the shared ApiService mapper, which must be set
                // when this deserializer runs.
                extend.target = objectMapper.treeToValue(node.get("target"), Target.class);
            }

            return extend;
        }
    }
}
