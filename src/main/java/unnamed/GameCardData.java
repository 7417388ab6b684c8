/*
 * Carries a card's user and score as JSON and as Serializable. Unknown JSON keys are ignored and
 * null fields are left out on writing, so a card with only a user has no score key.
 */
package unnamed;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.netease.bluebox.data.User;
import com.netease.bluebox.score.bean.OverallGameScore;

import java.io.Serializable;

/**
 * The data of an invite or score card sent in chat: who sends it and their overall game score.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class GameCardData implements Serializable {
    @JsonProperty("user")
    public User user;
    @JsonProperty("score")
    public OverallGameScore score;

    public GameCardData() {
    }

    public GameCardData(User user) {
        this.user = user;
    }
}
