/*
 * Holds one game friend read from JSON by Jackson, which ignores unknown keys and leaves out null
 * fields when writing, and gives the numeric rating as a rounded whole-number string for display.
 */
package com.netease.bluebox.gamefriend;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * 开黑好友信息
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class GameFriendInfo {
    @JsonProperty("role_id")
    public String roleId;
    @JsonProperty("role_name")
    public String roleName;
    @JsonProperty("rating")
    public float rating;
    @JsonProperty("sid")
    public String sid;

    @JsonIgnore
    public String getRating() {
        return roundRating(rating);
    }

    private String roundRating(float rating) {
        // Adds 0.5 and then truncates to int, so 3.6 becomes 4.1 and shows "4", while 3.4 becomes
        // 3.9 and shows "3".
        return String.valueOf((int) (rating + 0.5));
    }
}
