/*
 * Maps the modify team answer's return code and error description from JSON.
 */
package com.netease.bluebox.team.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Response of the modify team request (Api.modifyTeamInfo); same keys as ResponseCreateTeam.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ResponseModifyTeam {

    /**
     * Stays 0 when the JSON has no ret_code key.
     */
    @JsonProperty("ret_code")
    public int retCode = 0;

    @JsonProperty("desc")
    public String errorDesc;
}
