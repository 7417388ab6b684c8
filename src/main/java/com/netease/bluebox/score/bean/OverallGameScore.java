/*
 * Holds a role's overall score as Jackson maps it from JSON, and turns its numbers into display
 * strings: a one-decimal K/D and average damage, the rounded rating, a shortened rank, and the
 * five radar rates in a fixed order. Unknown JSON keys are skipped on reading and null fields are
 * left out on writing. Each per-mode ClassficationScore follows the same rules.
 */
package com.netease.bluebox.score.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A role's overall score, with one ClassficationScore per game mode. Rates for the radar are
 * 0 to 100.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class OverallGameScore {

    @JsonProperty("role_id")        public String roleId;
    @JsonProperty("role_name")      public String roleName;
    @JsonProperty("sid")            public String sid;
    @JsonProperty("rating")         public float rating;
    @JsonProperty("rank")           public int rank;
    @JsonProperty("total_round")    public int totalRound;
    @JsonProperty("total_win")      public int totalWin;
    @JsonProperty("total_top10")    public int totalTop10;
    @JsonProperty("total_kill")     public int totalKill;
    @JsonProperty("max_kill")       public int maxKill;
    @JsonProperty("kd")             public float kd;
    @JsonProperty("total_damage")   public long totalDamage;
    @JsonProperty("survive_rating") public float surviveRating;
    @JsonProperty("win_rating")     public float winRating;
    @JsonProperty("rating_rating")  public float ratingRating;
    @JsonProperty("combat_rating")  public float combatRating;
    @JsonProperty("stable_rating")  public float stableRating;
    /**
     * Starts as an empty list, so when the key is absent callers can iterate it without a null
     * check.
     */
    @JsonProperty("classfication_scores")
    public List<ClassficationScore> classficationScores = new ArrayList<>();

    /**
     * Formats with one decimal under Locale.CHINA, which gives a '.' separator whatever the device
     * locale; a kd of 2.36 shows as "2.4".
     */
    public String getKD() {
        return String.format(Locale.CHINA, "%.1f", kd);
    }

    /**
     * Math.round on a float rounds half up to an int, so 1234.5 shows as "1235" and 1234.4 as
     * "1234".
     */
    public String getRating() {
        return String.valueOf(Math.round(rating));
    }

    /**
     * From 100000 up the rank is shown in units of 10000 with a "w" suffix (as PlayerStats does):
     * 123456 gives "12.3w".
     */
    public String getFormatedRank() {
        // The switch is at exactly 100000: 99999 stays "99999" while 100000 gives "10.0w".
        if (rank >= 100000) {
            return String.format(Locale.CHINA, "%.1fw", rank / 10000f);
        }
        return String.valueOf(rank);
    }

    /**
     * In the radar's order: survive, win rate, rating, combat, stability.
     */
    public ArrayList<Float> getRatingInRadar() {
        // A new list is built on each call, so callers may change it without touching this score.
        ArrayList<Float> data = new ArrayList<>();
        data.add(surviveRating);
        data.add(winRating);
        data.add(ratingRating);
        data.add(combatRating);
        data.add(stableRating);
        return data;
    }

    public String getTotalDamage() {
        return String.valueOf(totalDamage);
    }

    public String getAverageDamage() {
        // Float division of the damage by the rounds, shown with one decimal; 1000 damage in 3
        // rounds gives "333.3", and zero rounds gives "0.0" instead of dividing by zero.
        return String.format(Locale.CHINA, "%.1f", totalRound > 0 ? (float) totalDamage / totalRound : 0f);
    }

    /**
     * The score in one game mode. Times are in seconds, distances in metres.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class ClassficationScore {
        @JsonProperty("classfication_name")     public String classficationName;
        @JsonProperty("total_round")            public int totalRound;
        @JsonProperty("total_win")              public int totalWin;
        @JsonProperty("total_top10")            public int totalTop10;
        @JsonProperty("total_kill")             public int totalKill;
        @JsonProperty("max_kill")               public int maxKill;
        @JsonProperty("kd")                     public float kd;
        @JsonProperty("average_survive_time")   public int averageSurviveTime;
        @JsonProperty("max_survive_time")       public int maxSurviveTime;
        @JsonProperty("average_move_distance")  public int averageMoveDistance;
        @JsonProperty("farthest_move_distance") public int farthestMoveDistance;
        @JsonProperty("farthest_kill")          public int farthestKill;

        /**
         * Uses the same one-decimal Locale.CHINA format as the overall getKD.
         */
        public String getKD() {
            return String.format(Locale.CHINA, "%.1f", kd);
        }
    }
}
