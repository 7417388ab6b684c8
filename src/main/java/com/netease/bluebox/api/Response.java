/*
 * Common reply envelope: message and ret_code map to fixed fields, and every other JSON key lands
 * in additionalProperties through the any-setter, which also writes them back out on
 * serialization. toString lists the fixed fields first, then each extra entry as "key: value" on
 * its own line.
 */
package com.netease.bluebox.api;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class Response {

    @JsonProperty("message")
    public String mMessage = "";

    @JsonProperty("ret_code")
    public int retCode = 0;

    @JsonIgnore
    private Map<String, Object> additionalProperties = new HashMap<String, Object>();

    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
    }

    /**
     * Looks up one extra key and returns null when the key was absent from the JSON or its value
     * was null.
     */
    @JsonIgnore
    public Object getAdditionalProperties(String name) {
        return this.additionalProperties.get(name);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("message: " + this.mMessage + "\n");
        sb.append("ret_code: " + this.retCode + "\n");

        for (Map.Entry<String, Object> entry : this.additionalProperties.entrySet()) {
            sb.append(entry.getKey() + ": " + entry.getValue() + "\n");
        }
        return sb.toString();
    }
}
