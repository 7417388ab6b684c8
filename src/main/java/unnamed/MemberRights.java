/*
 * Member permissions read from JSON: type 1 is admin, type 2 is owner, and both count as manager;
 * isSuspended always returns false, whatever the fields hold.
 */
package unnamed;

import com.fasterxml.jackson.annotation.JsonProperty;

public class MemberRights {
    @JsonProperty("member_type")
    public int memberType;

    @JsonProperty("rights")
    public int rights;

    @JsonProperty("review_ts")
    public long reviewTime;

    public boolean isManager() {
        return memberType == 1 || memberType == 2;
    }

    public boolean isSuspended() {
        return false;
    }

    public boolean isOwner() {
        return memberType == 2;
    }

    public boolean isAdmin() {
        return memberType == 1;
    }
}
