/*
 * Parses a page of messages together with meta data: totals, unread count, a next-page cursor and
 * nread counters for each category.
 */
package unnamed;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.netease.bluebox.api.ListResponse;
import com.netease.bluebox.data.GAMessage;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class GameMessageList {

    @JsonProperty("data")
    public List<GAMessage> data;

    /**
     * The nested objects start non-null, so a response without meta, or without any part of it,
     * still gives zero counts instead of null. Only data stays null when its key is absent.
     */
    @JsonProperty("meta")
    public MetaInfo meta = new MetaInfo();

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class MetaInfo {

        @JsonProperty("total")
        public int total;

        @JsonProperty("unread")
        public int unread;

        @JsonProperty("next")
        public ListResponse.PageCursor next = new ListResponse.PageCursor();

        @JsonProperty("info")
        public NreadInfo info = new NreadInfo();

        @JsonProperty("notify")
        public NreadInfo notify = new NreadInfo();

        @JsonProperty("message")
        public NreadInfo message = new NreadInfo();
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class NreadInfo {

        @JsonProperty("nread")
        public int nread;
    }

}
