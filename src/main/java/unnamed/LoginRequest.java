/*
 * Login request body; create fills in the user id, token and login type.
 */
package unnamed;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class LoginRequest {

    @JsonProperty("urs_id")
    public String ursId;

    @JsonProperty("urs_token")
    public String ursToken;

    @JsonProperty("login_type")
    public int loginType;

    /**
     * Starts as "", which NON_NULL still writes, so devid is sent unless it is set to null. A null
     * id or token is left out.
     */
    @JsonProperty("devid")
    public String devId = "";

    public static LoginRequest create(String userId, String token, int type) {

        LoginRequest request = new LoginRequest();
        request.ursId = userId;
        request.ursToken = token;
        request.loginType = type;
        return request;
    }

}
