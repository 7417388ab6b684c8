/*
 * JSON model holding a user's credit value, which is 1 when the JSON lacks credit.
 */
package unnamed;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UserCredit {

    @JsonProperty("credit")
    public int credit = 1;

}
