/*
 * Carries one event question with its list of answer choices, mapped from JSON. Unknown keys are
 * ignored and null fields are not written. A missing "eid" or "cid" leaves the int at 0.
 */
package unnamed;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class EventQuestion {
    @JsonProperty("eid")
    public int eventId;

    @JsonProperty("title")
    public String title;

    @JsonProperty("desc")
    public String description;

    @JsonProperty("pic")
    public String picture;

    @JsonProperty("choices")
    public List<QuestionChoice> choices;

    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class QuestionChoice {
        @JsonProperty("cid")
        public int choiceId;

        @JsonProperty("desc")
        public String description;
    }
}
