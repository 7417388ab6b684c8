package com.netease.ypw.android.business.data.dto;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.PagedResponse;

/**
 * Paged list response. "data" holds the items and "meta" holds the cursor; keys not mapped to
 * fields go into additionalProperties.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ResponseList<T>  implements PagedResponse<T> {

    @JsonProperty("data")
    public List<T> data = new ArrayList<>();

    @JsonProperty("meta")
    public Meta meta = new Meta();

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Meta {
        /**
         * The server drops or nulls this field when there is no next page, and isFinish relies on
         * that.
         */
        @JsonProperty("next")
        public Cursor next;

        @JsonProperty("total")
        public int total = 0;

        /**
         * -1 means the server sent no value.
         */
        @JsonProperty("tag")
        public int tag = -1;

        @JsonProperty("left")
        public int left = -1;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Cursor {
        @JsonProperty("limit")
        public int limit;

        @JsonProperty("offset")
        public int offset;

        @JsonProperty("timestamp")
        public long timestamp;
    }

    @Override
    @JsonIgnore
    public boolean isFinish() {
        // A missing meta or a missing next cursor both mean the last page was reached.
        return  meta == null || meta.next == null;
    }

    @Override
    public List<T> getItems() {
        return data;
    }

    @Override
    public Integer getNextOffset() {
        // Null when finished; otherwise the offset to pass for the next page.
        return meta != null && meta.next != null ? meta.next.offset : null;
    }

    @JsonIgnore
    @Override
    public int getTotal() {
        return meta == null ? 0 : meta.total;
    }

    @JsonIgnore
    private Map<String, Object> additionalProperties = new HashMap<String, Object>();

    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    /**
     * Jackson sends each unmapped key here on read, and the any-getter writes them back out on
     * serialization.
     */
    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
    }

    @JsonIgnore
    public Object getAdditionalProperties(String name) {
        return this.additionalProperties.get(name);
    }
}
