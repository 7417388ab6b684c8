/*
 * Jackson fills roleId from "role_id" and sid from "sid" and skips any other field. retCode is not
 * declared here, so it comes from Response.
 */
package unnamed;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.netease.bluebox.api.Response;

/**
 * Answer to binding a game role. retCode 0 is bound; 1003 needs the friend certification of the
 * role (roleId, sid); 1, 1001 and 1002 come with the server's message.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BindRoleResult extends Response {
    @JsonProperty("role_id")
    public String roleId;

    @JsonProperty("sid")
    public String sid;
}
