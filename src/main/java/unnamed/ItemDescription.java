/*
 * Jackson model for a description text, empty by default, that ignores unknown JSON keys.
 */
package unnamed;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ItemDescription {
    @JsonProperty("desc")
    public String desc = "";
}
