package com.netease.ypw.android.business.trace;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.netease.bluebox.api.ApiService;

/**
 * Null fields are left out of the JSON, so a zone with no list serializes with only "name".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class  TraceZone implements Serializable {

    @JsonProperty("name")
    public String name;
    @JsonProperty("gametaglist")
    public List<Object> gamelist;

    /**
     * Returns the JSON form, or the literal "error" if serialization fails.
     */
    @JsonIgnore
    @Override
    public String toString() {
        String out = "error";
        try {
            out =  ApiService.getInstance().mapper.writeValueAsString(this);
        } catch (JsonProcessingException e ) {
            e.printStackTrace();
        }
        return out;
    }

    /**
     * The list is copied into a new ArrayList, so adding to or clearing the copy leaves this zone
     * intact. The elements themselves are shared.
     */
    @JsonIgnore
    public TraceZone copy() {
        TraceZone out = new TraceZone();
        out.name = this.name;
        if (this.gamelist != null) {
            out.gamelist = new ArrayList<>();
            out.gamelist.addAll(this.gamelist);
        }
        return out;
    }

    @JsonIgnore
    public static TraceZone createWithName(String nameStr) {
        TraceZone trace = new TraceZone();
        trace.name = nameStr;
        return trace;
    }

    @JsonIgnore
    public void clearList() {
        if (this.gamelist != null) {
            this.gamelist.clear();
        }
    }
}
