/*
 * Holds one match record read by Jackson from snake_case JSON keys and derives display values from
 * it: a first-place flag, two game-type flags, a letter for the numeric grade and a short time
 * label. The space string is what it hands out as its DataProvider data.
 */
package unnamed;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Unknown JSON keys are dropped when reading; when writing, only the String fields roleName and
 * space can be left out, since primitive fields are never null.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BattleStats implements DataProvider {
    
    @JsonProperty("game_type")
    public int gameType;
    
    /**
     * Read as epoch seconds: formatTime multiplies it by 1000 before treating it as milliseconds.
     */
    @JsonProperty("create_time")
    public long createTime;
    
    @JsonProperty("kill")
    public int kill;
    
    @JsonProperty("damage")
    public int damage;
    
    @JsonProperty("rank")
    public int rank;
    
    @JsonProperty("head_shot")
    public int headShot;
    
    @JsonProperty("combat_time")
    public int combatTime;
    
    @JsonProperty("synthesis_score") // 综合评分
    public int synthesisScore;
    
    @JsonProperty("inc_rating") // 积分
    public int incRating;
    
    @JsonProperty("server")
    public int server;  // 服务器大区
    
    @JsonProperty("role_name")
    public String roleName; // 角色名
    
    @JsonProperty("total_count")
    public int totalCount;
    
    @JsonProperty("grade")
    public int grade; // 对战评级
    
    @JsonProperty("space")
    public String space;
    
    
    public boolean isFirstPlace() {
        return rank == 1;
    }
    
    public boolean isGameTypeOne() {
        return gameType == 1;
    }
    
    public boolean isGameTypeTwo() {
        return gameType == 2;
    }
    
    /**
     * Grades 1 to 5 map to S, A, B, C and D in that order; any other value, such as 0 or 7, also
     * yields D, so the result is never null.
     */
    public String getGradeLetter() {
        String letter;
        switch (grade) {
        case 1:
            letter = "S";
            break;
        case 2:
            letter = "A";
            break;
        case 3:
            letter = "B";
            break;
        case 4:
            letter = "C";
            break;
        case 5:
            letter = "D";
            break;
        default:
            letter = "D";
            break;
        }
        return letter;
    }
    public boolean isGradeA() {
        return grade == 2;
    }
    public boolean isGradeS() {
        return grade == 1;
    }
    
    /**
     * Shows HH:mm when the record falls on the current calendar day in the default time zone, and
     * MM.dd otherwise; both formatters are built per call with the default locale.
     */
    public String formatTime() {
        long time = createTime * 1000;
        Calendar cal = new GregorianCalendar();
        cal.setTimeInMillis(time);
        
        Calendar today = new GregorianCalendar();
        
        String result;
        if (today.get(Calendar.YEAR) == cal.get(Calendar.YEAR)
                && today.get(Calendar.MONTH) == cal.get(Calendar.MONTH)
                && today.get(Calendar.DAY_OF_YEAR) == cal.get(Calendar.DAY_OF_YEAR)) {
            // today
            result = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(cal.getTime());
        } else {
            result = new SimpleDateFormat("MM.dd", Locale.getDefault()).format(cal.getTime());
        }
        return result;
    }
    
    /**
     * DataProvider consumers receive the space string, which is null when the reply had no space
     * key.
     */
    @Override
    public Object getData() {
        return space;
    }
}
