/*
 * Forum membership record read from JSON, centred on the state of a join request. The three
 * constants are the only states the check methods recognise; approve and reject just overwrite
 * state locally.
 */
package unnamed;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.netease.bluebox.data.User;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ForumMember {
    public static final int RESULT_STATE_JOIN_PENDING = 1;
    public static final int RESULT_STATE_JOIN_APPROVED = 2;
    public static final int RESULT_STATE_JOIN_REJECTED = 3;

    @JsonProperty("user")
    public User user;

    @JsonProperty("member_type")
    public int memberType;

    @JsonProperty("state")
    public int state; // 加群请求的状态信息 1-待审核 2-已同意 3-已拒绝

    @JsonProperty("desc")
    public String description;

    /**
     * Any other state value, including the default 0, makes all three checks false.
     */
    public boolean isPending() {
        return state == RESULT_STATE_JOIN_PENDING;
    }

    public boolean isApproved() {
        return state == RESULT_STATE_JOIN_APPROVED;
    }

    public boolean isRejected() {
        return state == RESULT_STATE_JOIN_REJECTED;
    }

    public void approve() {
        state = RESULT_STATE_JOIN_APPROVED;
    }

    public void reject() {
        state = RESULT_STATE_JOIN_REJECTED;
    }
}
