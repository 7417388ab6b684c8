/*
 * Response with a return code, user, token and message.
 */
package unnamed;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.netease.bluebox.data.User;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TokenResponse {

    @JsonProperty("ret_code")
    public int retCode;

    /**
     * Starts as a new User, so it is non-null when the user key is absent.
     */
    @JsonProperty("user")
    public User user = new User();

    @JsonProperty("token")
    public String token;

    @JsonProperty("message")
    public String message;

}
