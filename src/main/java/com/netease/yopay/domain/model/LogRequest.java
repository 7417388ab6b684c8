/*
 * Models a client log upload request that Jackson writes as a header of free-form properties, a
 * timestamp and an optional request_data list. Null fields are left out of the JSON.
 */
package com.netease.yopay.domain.model;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

/**
 * customized client log send request
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class LogRequest {
    @JsonProperty("header")
    public Header header = new Header();
    @JsonProperty("timestamp")
    public long timestamp;
    @JsonProperty("request_data")
    public UploadLogList requestData = null;

    @Override
    public boolean equals(Object o) {
        // Two requests are equal whenever their timestamps match; the header and request data are
        // not compared.
        if ((o == null) || !(o instanceof LogRequest)) {
            return false;
        }
        LogRequest r2 = (LogRequest) o;
        return this.timestamp == r2.timestamp;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public class Header {
        @JsonIgnore
        public Map<String, Object> additionalProperties = new HashMap<String, Object>();

        @JsonAnyGetter
        public Map<String, Object> getAdditionalProperties() {
            return this.additionalProperties;
        }

        @JsonAnySetter
        public void setAdditionalProperty(String name, Object value) {
            this.additionalProperties.put(name, value);
        }

        @JsonIgnore
        public Object getAdditionalProperties(String name) {
            return this.additionalProperties.get(name);
        }
    }
}
