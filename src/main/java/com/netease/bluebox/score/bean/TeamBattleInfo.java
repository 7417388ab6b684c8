/*
 * Maps one team mate's battle result from JSON, skipping unknown keys and leaving null fields out
 * when written.
 */
package com.netease.bluebox.score.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A team mate's result in a battle, with the viewer's follow state towards that user.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TeamBattleInfo {

    @JsonProperty("uid")       public int uid;
    @JsonProperty("avatar")    public String avatar;
    @JsonProperty("role_id")   public String roleId;
    @JsonProperty("role_name") public String roleName;
    @JsonProperty("sid")       public String sid;
    @JsonProperty("kill")      public int kill;
    @JsonProperty("damage")    public int damage;
    @JsonProperty("grade")     public String grade;
    @JsonProperty("status")    public int status;

    /**
     * Gives an empty string in place of a null grade, so a view can use the result as text
     * directly.
     */
    public String getGradeString() {
        return grade == null ? "" : grade;
    }
}
