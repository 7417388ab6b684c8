/*
 * Holds a player's match statistics parsed from JSON and turns them into display text. Each text
 * getter scales its value where needed, rounds it to one decimal with half-up rounding through
 * roundToOneDecimal, and converts it to a string. getRatingValues gathers five rounded sub-ratings
 * as floats in a fixed order. Only getAvatarUrl reads outside state, namely the current user.
 */
package unnamed;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigDecimal;
import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class PlayerStats {
    @JsonProperty("avatar")
    public String avatarUrl;

    @JsonProperty("role_name")
    public String roleName;

    @JsonProperty("rating")
    public float rating;

    @JsonProperty("rank")
    public int rank;

    @JsonProperty("total")
    public int totalGames;

    @JsonProperty("total_wins")
    public int totalWins;

    @JsonProperty("top10")
    public int top10Count;

    @JsonProperty("kd")
    public float kd;

    @JsonProperty("total_kill")
    public int totalKills;

    @JsonProperty("avg_kill")
    public float avgKills;

    @JsonProperty("top_kill")
    public int topKills;

    @JsonProperty("win_rate")
    public float winRate;

    @JsonProperty("top10_rate")
    public float top10Rate;

    @JsonProperty("avg_damage")
    public float avgDamage;

    @JsonProperty("avg_combat_time")
    public float avgCombatTime;

    @JsonProperty("top_rating")
    public float topRating;

    @JsonProperty("solo_rating")
    public float soloRating;

    @JsonProperty("duo_rating")
    public float duoRating;

    @JsonProperty("squad_rating")
    public float squadRating;

    @JsonProperty("rating_rating")
    public float ratingRating;
    @JsonProperty("survive_rating")
    public float surviveRating;
    @JsonProperty("win_rating")
    public float winRating;
    @JsonProperty("combat_rating")
    public float combatRating;
    @JsonProperty("stable_rating")
    public float stableRating;

    public String getAvgKillText() {
        return formatOneDecimal(avgKills);
    }

    public String getKdText() {
        return formatOneDecimal(kd);
    }

    /**
     * Falls back to the logged-in user's avatar when the JSON had none, which requires a current
     * user to be set.
     */
    public String getAvatarUrl() {
        return avatarUrl == null ? AccountManager.getCurrentUser().avatar : avatarUrl;
    }

    /**
     * Divides by 60 before rounding; for example, 150 gives "2.5".
     */
    public String getAvgCombatMinutesText() {
        return formatOneDecimal(avgCombatTime / 60);
    }

    /**
     * Scales a fraction to a percentage; for example, 0.5 gives "50.0".
     */
    public String getWinRateText() {
        return formatOneDecimal(winRate * 100);
    }

    public String getTop10RateText() {
        return formatOneDecimal(top10Rate * 100);
    }

    public String getAvgDamageText() {
        return formatOneDecimal(avgDamage);
    }

    public String getRatingText() {
        return formatOneDecimal(rating);
    }

    public String getTopRatingText() {
        return formatOneDecimal(topRating);
    }

    public String getSoloRatingText() {
        return formatOneDecimal(soloRating);
    }

    public String getDuoRatingText() {
        return formatOneDecimal(duoRating);
    }

    public String getSquadRatingText() {
        return formatOneDecimal(squadRating);
    }

    /**
     * At 100000 and above, the rank is shown in units of 10000 with a "w" suffix: 123456 gives
     * "12.3w", while 99999 gives "99999".
     */
    public String getRankText() {
        return rank >= 100000 ? formatOneDecimal(rank / 10000f) + "w": String.valueOf(rank);
    }

    private Float getRatingRatingValue() {
        return roundToOneDecimal(ratingRating);
    }
    private Float getSurviveRatingValue() {
        return roundToOneDecimal(surviveRating);
    }
    private Float getWinRatingValue() {
        return roundToOneDecimal(winRating);
    }
    private Float getCombatRatingValue() {
        return roundToOneDecimal(combatRating);
    }
    private Float getStableRatingValue() {
        return roundToOneDecimal(stableRating);
    }

    /**
     * The order is survive, win, rating, combat, stable, which is not the order the fields are
     * declared in.
     */
    public ArrayList<Float> getRatingValues() {
        ArrayList<Float> values = new ArrayList<>(5);
        values.add(getSurviveRatingValue());
        values.add(getWinRatingValue());
        values.add(getRatingRatingValue());
        values.add(getCombatRatingValue());
        values.add(getStableRatingValue());
        return values;
    }

    /**
     * new BigDecimal(float) uses the float's exact binary value, so a value stored just under a
     * half rounds down: 0.35f is slightly below 0.35 and gives 0.3.
     */
    private float roundToOneDecimal(float v) {
        return new BigDecimal(v).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
    }

    /**
     * String.valueOf on a float always prints a decimal part, so 3 gives "3.0".
     */
    private String formatOneDecimal(float v) {
        return String.valueOf(roundToOneDecimal(v));
    }
}
