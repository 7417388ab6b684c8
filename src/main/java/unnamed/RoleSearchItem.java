package unnamed;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One game role found by a role search.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RoleSearchItem {
    @JsonProperty("role_id")      public String roleId;
    @JsonProperty("server_id")    public String serverId;
    @JsonProperty("role_name")    public String roleName;
    @JsonProperty("avatar")       public String avatar;
    @JsonProperty("total")        public int totalMatches;
    @JsonProperty("total_wins")   public int totalWins;
}
