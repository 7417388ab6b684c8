/*
 * Holds a typed feed payload and a Jackson deserializer that picks the data class from the text
 * type field. Type "stochastic" with an array becomes a list of ThreadItem, and "event" becomes an
 * EventQuestion. Any other type, a stochastic value that is not an array, or a missing data key
 * leaves data null.
 */
package unnamed;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FeedPayload {
    public String type;
    public Object data;

    public static class FeedPayloadDeserializer extends JsonDeserializer<FeedPayload>  {
        ObjectMapper mapper;

        @Override
        public FeedPayload deserialize(JsonParser p, DeserializationContext ctxt) throws IOException, JsonProcessingException{
            return parse(p, ctxt);
        }

        /**
         * A null mapper is replaced with a default ObjectMapper.
         */
        public FeedPayloadDeserializer(ObjectMapper m) {
            mapper = m;
            if (mapper == null) {
                mapper = new ObjectMapper();
            }
        }

        public FeedPayload parse(JsonParser p, DeserializationContext ctxt) throws IOException, JsonProcessingException {
            JsonNode t = p.readValueAsTree();
            // A null tree gives a null payload rather than an empty one.
            if (t == null) {
                return null;
            }

            FeedPayload payload = new FeedPayload();
            if (t.hasNonNull("type")) {
                payload.type = t.get("type").asText();
            }

            if (t.hasNonNull("data")) {
                // type is read before data, so a missing type matches neither branch. Array
                // elements are mapped one by one and keep their order.
                if ("stochastic".equals(payload.type) && t.get("data").isArray()) {
                    List<ThreadItem> threads = new ArrayList<ThreadItem>();
                    for (JsonNode item : t.get("data")) {
                        ThreadItem threadItem = mapper.treeToValue(item, ThreadItem.class);
                        threads.add(threadItem);
                    }
                    payload.data = threads;
                } else if ("event".equals(payload.type)) {
                    EventQuestion eventInfo = mapper.treeToValue(
                            t.get("data"), EventQuestion.class);
                    payload.data = eventInfo;
                }
            }
            return payload;
        }
    }
}
