/*
 * Maps the team name check's JSON answer and tells whether the name is still free.
 */
package com.netease.bluebox.team.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Response of the team name check (/api/v2/groups/check-exists): whether a team of that name
 * already exists.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ResponseCheckTeamName {

    @JsonProperty("exists")
    public boolean exists;

    @JsonIgnore
    public boolean isAvailable() {
        return !exists;
    }
}
