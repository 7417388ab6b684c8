/*
 * Jackson model carrying a single integer id that defaults to zero; unknown keys are ignored and
 * null fields are omitted on output.
 */
package unnamed;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class IdentifiedItem {
    @JsonProperty("id")
    public int id = 0;
}
