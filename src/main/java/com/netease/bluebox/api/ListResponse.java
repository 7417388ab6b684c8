/*
 * Maps a paged JSON list reply: items go under data, paging info under meta, and every other
 * top-level property is kept in a map through the any-setter. A missing next cursor marks the last
 * page.
 */
package com.netease.bluebox.api;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ListResponse<T> {
    @JsonProperty("data")
    public List<T> data = new ArrayList<>();

    @JsonProperty("meta")
    public ListMeta meta = new ListMeta();

    @JsonIgnore
    private Map<String, Object> additionalProperties = new HashMap<String, Object>();

    @JsonIgnore
    public boolean isFinish() {
        // A null meta also counts as finished, so callers stop paging instead of failing.
        return meta == null || meta.next == null;
    }

    @JsonIgnore
    public int getTotal() {
        // Gives 0 when meta or its total is absent.
        return meta == null ? 0 : meta.total;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ListMeta {
        @JsonProperty("next")
        public PageCursor next;

        @JsonProperty("total")
        public int total = 0;

        /**
         * tag and left stay -1 when the server omits them.
         */
        @JsonProperty("tag")
        public int tag = -1;

        @JsonProperty("left")
        public int left = -1;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class PageCursor {
        @JsonProperty("limit")
        public int limit;

        @JsonProperty("offset")
        public int offset;

        @JsonProperty("timestamp")
        public long timestamp;
    }

    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
    }

    @JsonIgnore
    public Object getAdditionalProperties(String key) {
        return additionalProperties.get(key);
    }
}
