/*
 * Carries one battle result as Jackson maps it from JSON and derives its display values: the grade
 * with null turned into an empty string, whether the role came first, the team size and a short
 * time label. It is Serializable, and every field is a primitive or a String.
 */
package com.netease.bluebox.score.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * One role's result in one battle. grade is the letter the server gives ("SSS", "S", "A"... "D").
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class PerGameScore implements Serializable {

    @JsonProperty("battle_id")   public String battleId;
    @JsonProperty("uid")         public int uid;
    @JsonProperty("user_id")     public int userId;
    @JsonProperty("nickname")    public String nickname;
    @JsonProperty("avatar")      public String avatar;
    @JsonProperty("role_id")     public String roleId;
    @JsonProperty("role_name")   public String roleName;
    @JsonProperty("sid")         public String sid;
    @JsonProperty("server_id")   public String serverId;
    @JsonProperty("server_name") public String serverName;
    @JsonProperty("kill")        public int kill;
    @JsonProperty("damage")      public int damage;
    @JsonProperty("rating")      public int rating;
    @JsonProperty("rank")        public int rank;
    @JsonProperty("grade")       public String grade;
    /** Players in a team: 1 solo, 2 duo, 4 squad. */
    @JsonProperty("team_size")   public int teamSize = 1;
    /** Seconds since the epoch. */
    @JsonProperty("create_time") public long createTime;

    public String getGradeString() {
        return grade == null ? "" : grade;
    }

    /**
     * Returns the same string as getGradeString, so a null grade is empty here too.
     */
    public String getLevel() {
        return getGradeString();
    }

    public boolean isNo1() {
        return rank == 1;
    }

    /**
     * Stays 1 when the JSON has no team_size key, because that is the field's initial value.
     */
    public int getPeopleNumber() {
        return teamSize;
    }

    /**
     * The clock time for a battle of today ("14:05"), else month and day ("03.17").
     */
    public String getFormattedTime() {
        Calendar then = Calendar.getInstance();
        // create_time is in seconds while Calendar takes milliseconds, hence the factor of 1000.
        then.setTimeInMillis(createTime * 1000);
        Calendar now = Calendar.getInstance();
        // Compares year and day of year in the device's default time zone, so the same day in
        // another year falls to the date format.
        boolean today = now.get(Calendar.YEAR) == then.get(Calendar.YEAR)
                && now.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR);
        return new SimpleDateFormat(today ? "HH:mm" : "MM.dd", Locale.getDefault()).format(then.getTime());
    }
}
