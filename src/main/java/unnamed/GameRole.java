/*
 * Holds one role row read from JSON keys such as role_id and total_round. Unlisted keys are
 * ignored, and getDisplayName is marked JsonIgnore so it is not written out.
 */
package unnamed;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A game role found by name or id, one row of a role search (the bind screens and the search
 * screen's role tab).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GameRole {
    @JsonProperty("role_id")
    public String roleId;

    @JsonProperty("sid")
    public String sid;

    @JsonProperty("role_name")
    public String roleName;

    @JsonProperty("info_head")
    public String infoHead;

    @JsonProperty("info_tail")
    public String infoTail;

    @JsonProperty("subtitle")
    public String subtitle;

    @JsonProperty("avatar")
    public String avatar;

    /**
     * Both counts stay 0 when their keys are absent.
     */
    @JsonProperty("total_round")
    public int totalMatches;

    @JsonProperty("total_win")
    public int totalWins;

    /**
     * The role's name, or its id when it has no name.
     */
    @JsonIgnore
    public String getDisplayName() {
        // An empty name counts as none, so role_name "" with role_id "9" shows "9".
        return roleName != null && !roleName.isEmpty() ? roleName : roleId;
    }
}
