/*
 * JSON model pairing forum info with member rights from the "setting" key; unknown keys are
 * ignored and null fields are omitted on write.
 */
package unnamed;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class GroupConfig {
    @JsonProperty("group")
    public ForumInfo group;
    @JsonProperty("setting")
    public MemberRights setting;
}
