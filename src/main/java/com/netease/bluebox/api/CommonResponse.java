/*
 * Lets Jackson read any JSON object into a map keyed by its top-level names, and write it back out
 * the same way, through the any-setter and any-getter pair.
 */
package com.netease.bluebox.api;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.HashMap;
import java.util.Map;

/**
 * A response read as a plain map of its top-level values (e.g. "ret_code").
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CommonResponse {

    private Map<String, Object> additionalProperties = new HashMap<String, Object>();

    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    /**
     * Returns null both when the key was absent and when it held JSON null.
     */
    public Object getAdditionalProperties(String name) {
        return this.additionalProperties.get(name);
    }

    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        // A repeated key keeps the last value.
        this.additionalProperties.put(name, value);
    }
}
