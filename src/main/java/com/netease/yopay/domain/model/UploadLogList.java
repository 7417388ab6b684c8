/*
 * Defines the JSON pieces of an uploaded client log. Data is a bag of arbitrary properties, and
 * Common carries shared fields such as environment, timestamp, source and group ids. UploadLog
 * describes one entry with a type, sub type, data, ext and a dest number. Each class keeps unknown
 * keys in a map and writes them back beside its declared fields, and nulls are omitted.
 */
package com.netease.yopay.domain.model;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class UploadLogList {


    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class Data {
        @JsonIgnore
        private Map<String, Object> additionalProperties = new HashMap<String, Object>();

        @JsonAnyGetter
        public Map<String, Object> getAdditionalProperties() {
            return additionalProperties;
        }

        @JsonAnySetter
        public void setAdditionalProperty(String name, Object value) {
            additionalProperties.put(name, value);
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class Common {
        @JsonProperty("environment")
        public Data environment = null;
        @JsonProperty("timestamp")
        public long timestamp;
        @JsonProperty("from")
        public String from = null;
        @JsonProperty("mgroup_ids")
        public ArrayList<Integer> mobileGroupIds = null;
        @JsonProperty("open_uid")
        public String open_uid = null;

        @JsonIgnore
        public Map<String, Object> additionalProperties = new HashMap<String, Object>();

        @JsonAnyGetter
        public Map<String, Object> getAdditionalProperties() {
            return additionalProperties;
        }

        @JsonAnySetter
        public void setAdditionalProperty(String name, Object value) {
            additionalProperties.put(name, value);
        }

    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class UploadLog {
        @JsonProperty("type")
        public String type;
        @JsonProperty("sub_type")
        public String childType;
        /**
         * data and ext start as empty Data objects, so they serialise as {} rather than being
         * omitted. The primitive dest is likewise always written.
         */
        @JsonProperty("data")
        public Data data = new Data();
        @JsonProperty("ext")
        public Data ext = new Data();

        @JsonIgnore
        public Map<String, Object> additionalProperties = new HashMap<String, Object>();

        @JsonProperty("dest")
        public int dest;

        @JsonAnyGetter
        public Map<String, Object> getAdditionalProperties() {
            return additionalProperties;
        }

        @JsonAnySetter
        public void setAdditionalProperty(String name, Object value) {
            additionalProperties.put(name, value);
        }
    }
}
