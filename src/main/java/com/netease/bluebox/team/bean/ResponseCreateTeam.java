/*
 * Holds the reply to a team-creation request as Jackson maps it. ret_code, id and desc fill the
 * three named fields. Any other JSON key goes through the any-setter into a map, and the
 * any-getter writes that map back out on serialization. Null fields, such as an absent desc, are
 * left out when writing.
 */
package com.netease.bluebox.team.bean;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

/**
 * Response of the create team request.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ResponseCreateTeam {
    @JsonProperty("ret_code")
    public int retCode = 0;


    @JsonProperty("id")
    public int teamId;

    @JsonProperty("desc")
    public String errorDesc;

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

    @JsonIgnore
    public Object getAdditionalProperties(String key) {
        return this.additionalProperties.get(key);
    }
}
