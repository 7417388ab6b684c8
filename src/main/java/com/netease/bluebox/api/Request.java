/*
 * Generic JSON request body with no fixed keys: Jackson puts every incoming property into one map
 * through the any-setter, and the any-getter writes that map's entries back out as top-level
 * fields. Null values are left out of the output.
 */
package com.netease.bluebox.api;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.HashMap;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Request {

    @JsonIgnore
    private Map<String, Object> mProperties = new HashMap<String, Object>();

    @JsonAnyGetter
    public Map<String, Object> getProperties() {
        return this.mProperties;
    }

    @JsonAnySetter
    public void addProperties(String name, Object value) {
        this.mProperties.put(name, value);
    }
}
