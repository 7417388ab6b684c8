/*
 * Holds one feed entry and a Jackson deserializer that reads it from a JSON tree field by field.
 * id and type are read first, and type then decides whether data is parsed as a ThreadItem. The
 * user, group and from objects are converted through the given ObjectMapper.
 */
package unnamed;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.netease.bluebox.data.User;

import java.io.IOException;

public class FeedItem {
    public int id;
    public int type;
    /**
     * The deserializer sets this only for types 1 and 2, as a ThreadItem, and leaves it null for
     * other types.
     */
    public Object data;
    public User user;
    public ForumInfo group;
    /**
     * Filled from the JSON key "from".
     */
    public FeedSender sender;

    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class FeedSender {
        @JsonProperty("name")
        public String name;
        @JsonProperty("avatar")
        public String avatar;
    }

    public static class FeedItemDeserializer extends JsonDeserializer<FeedItem> {
        private ObjectMapper mapper;

        @Override
        public FeedItem deserialize(JsonParser p, DeserializationContext ctxt) throws IOException, JsonProcessingException {
            return parse(p, ctxt);
        }

        /**
         * A null mapper is replaced by a default ObjectMapper, so nested objects still parse, but
         * without the settings of the caller's mapper.
         */
        public FeedItemDeserializer(ObjectMapper m) {
            mapper = m;
            if (mapper == null) {
                mapper = new ObjectMapper();
            }
        }

        public FeedItem parse(JsonParser p, DeserializationContext ctxt) throws IOException, JsonProcessingException {
            JsonNode t = p.readValueAsTree();
            FeedItem item = null;

            // A null tree gives a null item. A missing or null id or type stays 0, and a type of 0
            // also leaves data unset, since 0 is neither 1 nor 2.
            if (t != null) {
                item = new FeedItem();
                if (t.hasNonNull("id")) {
                    item.id = t.get("id").asInt();
                }
                if (t.hasNonNull("type")) {
                    item.type = t.get("type").asInt();
                }

                if (t.hasNonNull("user")) {
                    item.user = mapper.treeToValue(t.get("user"), User.class);
                }

                if (t.hasNonNull("data") && (item.type == 1 || item.type == 2)){
                    item.data = mapper.treeToValue(t.get("data"), ThreadItem.class);
                }

                if (t.hasNonNull("group")) {
                    item.group = mapper.treeToValue(t.get("group"), ForumInfo.class);
                }

                if (t.hasNonNull("from")) {
                    item.sender = mapper.treeToValue(t.get("from"), FeedSender.class);
                }
            }
            return item;
        }
    }
}
