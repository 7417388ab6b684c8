/*
 * Describes a screen for tracing as a JSON object handled by Jackson. Null fields are left out,
 * and screen, game_id and from_zone are written first. Keys with no matching field are kept in a
 * map by the any-setter and written back out by the any-getter. getExtra picks one identifying
 * value from the optional fields, toString writes the object with the shared ApiService mapper,
 * and copy makes a separate copy that can be changed alone.
 */
package com.netease.bluebox.trace;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.netease.bluebox.api.ApiService;

import java.util.HashMap;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value = JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({"screen", "game_id", "from_zone"})
public class TraceScreenInfo {

    @JsonProperty("screen")
    public String name;

    @JsonProperty("game_id")
    public Integer gameId;

    @JsonProperty("topic_id")
    public Integer topicId;

    @JsonProperty("type")
    public String type;

    @JsonProperty("url")
    public String url;

    @JsonProperty("from_zone")
    public TraceZone zone;

    @JsonIgnore
    private Map<String, Object> mProperties = new HashMap<>();

    @JsonIgnore
    public boolean isExtra() {
        return gameId != null || topicId != null || type != null || url != null;
    }

    @JsonIgnore
    public String getExtra() {
        // Takes the first non-null value of gameId, topicId, type and url, in that order, and the
        // text "null" when all four are null. With gameId null and topicId 5 it returns "5".
        return gameId != null ? gameId.toString() : (topicId != null ? topicId.toString() : (type != null ? type : (url != null ? url : "null")));
    }

    @JsonAnyGetter
    public Map<String, Object> getProperties() {
        return mProperties;
    }

    @JsonAnySetter
    public void addProperties(String key, Object value) {
        mProperties.put(key, value);
    }

    @JsonIgnore
    @Override
    public String toString() {
        String s;
        try {
            s = ApiService.getInstance().mapper.writeValueAsString(this);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
            // On a write failure the stack trace is printed and the text "error" is returned
            // instead of throwing.
            s = "error";
        }
        return s;
    }

    @JsonIgnore
    public TraceScreenInfo copy() {
        TraceScreenInfo t = new TraceScreenInfo();
        t.name = name;
        t.gameId = gameId;
        t.topicId = topicId;
        t.type = type;
        t.url = url;
        for (Map.Entry<String, Object> kv : mProperties.entrySet()) {
            t.addProperties(kv.getKey(), kv.getValue());
        }
        if (zone != null) {
            // The zone gets its own copy, so later changes to its list do not reach the original.
            // A null zone stays null.
            t.zone = zone.copy();
        }
        return t;
    }
}
