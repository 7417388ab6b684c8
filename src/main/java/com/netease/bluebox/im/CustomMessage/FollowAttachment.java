/*
 * Custom IM attachment for mtype "user_follow": it carries the user who followed and a created_at
 * timestamp. FollowData is bound by FollowDataDeserializer, which the parser reaches through
 * treeToValue. The getters give null or 0 when data is missing.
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

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class FollowAttachment extends CustomAttachment {

    @JsonProperty("data")
    public FollowData data;

    public FollowAttachment() {
        super("user_follow");
    }

    public User getUser() {
        return data == null ? null : data.user;
    }

    public long getTime() {
        // Returns 0 both when data is null and when "created_at" was absent, so 0 means no time.
        return data == null ? 0 : data.createdAt;
    }

    @JsonDeserialize(using = FollowDataDeserializer.class)
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class FollowData implements Serializable {
        @JsonProperty("user")
        public User user;
        @JsonProperty("created_at")
        public long createdAt;
    }

    public static class FollowDataDeserializer extends JsonDeserializer {

        @Override
        public Object deserialize(JsonParser p, DeserializationContext ctxt) throws IOException, JsonProcessingException {
            return parseFollowData(p, ctxt);
        }

        /**
         * Reads the value as a tree and copies only the keys that are present and non-null;
         * missing keys leave user null and createdAt 0. The nested User is bound with the shared
         * ApiService mapper rather than the context's mapper.
         */
        public FollowData parseFollowData(JsonParser p, DeserializationContext ctxt) throws IOException, JsonProcessingException {
            JsonNode node = p.readValueAsTree();
            ObjectMapper objectMapper = ApiService.getInstance().mapper;
            if (node == null) {
                return null;
            }

            FollowData data = new FollowData();

            if (node.hasNonNull("user")) {
                data.user = objectMapper.treeToValue(node.get("user"), User.class);
            }

            if (node.hasNonNull("created_at")) {
                // asLong converts numeric text too, so "created_at":"1500" gives 1500, while
                // non-numeric text gives 0.
                data.createdAt = node.get("created_at").asLong();
            }

            return data;
        }
    }
}
