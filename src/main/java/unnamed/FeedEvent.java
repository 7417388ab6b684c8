/*
 * Turns a feed-event JSON object into a FeedEvent whose target is typed by its verb.
 * FeedEventDeserializer reads the whole object as a tree and copies each scalar field that is
 * present and non-null. It then looks up the verb in the shared eventClassMap and converts the
 * target subtree to the mapped class with its own ObjectMapper. A verb missing from the map, or a
 * missing target, leaves target null.
 */
package unnamed;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.netease.bluebox.data.Game;
import com.netease.bluebox.data.User;
import com.netease.bluebox.domain.model.CommentInfo;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class FeedEvent {

    /**
     * Verb-to-target-class registry filled by the static block. It is public and mutable, so any
     * entry added later changes how subsequent events are parsed.
     */
    public static Map<String, Class> eventClassMap = new HashMap<>();

    public int eventId;

    public int userId;

    public String actionText;

    public String verb;

    public long createdAt;
    public long updatedAt;
    public String targetType;
    /**
     * Holds an instance of the class mapped from verb, so callers cast it according to verb;
     * targetType plays no part in choosing the class.
     */
    public Object target;

    static {
        eventClassMap.put("BUY_GAME", ProductDetailResponse.class);
        eventClassMap.put("DOWNLOAD_GAME", Game.class);
        eventClassMap.put("FAVOR_GAME", Game.class);
        eventClassMap.put("RESERVE_GAME", Game.class);
        eventClassMap.put("REGISTER", Game.class);

        eventClassMap.put("RATING_GAME", EmptyResponse.class);
        eventClassMap.put("ADD_POST", ThreadItem.class);
        eventClassMap.put("COMMENT", CommentInfo.class);
        eventClassMap.put("FOLLOW_USER", User.class);
    }

    public static class FeedEventDeserializer extends JsonDeserializer {

        private ObjectMapper mapper;

        /**
         * A null mapper is replaced by a plain new ObjectMapper, so target conversion never
         * dereferences null.
         */
        public FeedEventDeserializer(ObjectMapper mapper) {
            this.mapper = mapper;
            if (mapper == null) {
                this.mapper = new ObjectMapper();
            }
        }

        @Override
        public Object deserialize(JsonParser parser, DeserializationContext context)
                throws IOException, JsonProcessingException {
            return parseEvent(parser, context);
        }

        public FeedEvent parseEvent(JsonParser parser, DeserializationContext context)
                throws IOException, JsonProcessingException {

            // Consumes the whole current value as a tree. When no tree is produced, the method
            // returns null instead of an event.
            JsonNode node = parser.readValueAsTree();
            if (node == null) {
                return null;
            }

            FeedEvent event = new FeedEvent();
            // Absent or null fields keep Java defaults: 0 for ids and times, and null for strings.
            if (node.hasNonNull("id")) {
                event.eventId = node.get("id").asInt();
            }
            if (node.hasNonNull("action_text")) {
                event.actionText = node.get("action_text").asText();
            }
            if (node.hasNonNull("verb")) {
                event.verb = node.get("verb").asText();
            }
            if (node.hasNonNull("created_at")) {
                event.createdAt = node.get("created_at").asLong();
            }
            if (node.hasNonNull("updated_at")) {
                event.updatedAt = node.get("updated_at").asLong();
            }
            if (node.hasNonNull("uid")) {
                event.userId = node.get("uid").asInt();
            }
            if (node.hasNonNull("target_type")) {
                event.targetType = node.get("target_type").asText();
            }
            if (node.hasNonNull("target")) {

                // The verb must already be parsed at this point. For example, verb FOLLOW_USER
                // converts target into a User, while an unmapped verb leaves target null even when
                // the target key is present.
                if (eventClassMap.containsKey(event.verb)) {
                    Class targetClass = eventClassMap.get(event.verb);
                    JsonNode targetNode = node.get("target");
                    event.target = mapper.treeToValue(targetNode, targetClass);
                }
            }

            return event;
        }
    }
}
