/*
 * Collects every top-level key of a feature object into an untyped map through Jackson's
 * any-setter, and writes them back as top-level keys through the any-getter.
 */
package com.netease.bluebox.data;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.HashMap;
import java.util.Map;

/**
 * One server feature switch; its settings (e.g. "sms_num", "urs_find_pswd") are kept by name as
 * they come in the JSON.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Feature {

    private Map<String, Object> additionalProperties = new HashMap<String, Object>();

    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    /**
     * Gives null both for a missing name and for a JSON null. The value is whatever type Jackson
     * built, such as a number, a string or a map.
     */
    public Object getAdditionalProperty(String name) {
        return this.additionalProperties.get(name);
    }

    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
    }
}
