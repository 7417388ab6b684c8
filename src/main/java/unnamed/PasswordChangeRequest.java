/*
 * Request to change the pay password. It carries the user id, token and login type together with
 * the encoded new password.
 */
package unnamed;

import android.util.Base64;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class PasswordChangeRequest {

    @JsonProperty("urs_id")
    public String ursId;

    @JsonProperty("urs_token")
    public String ursToken;

    @JsonProperty("login_type")
    public int loginType;

    @JsonProperty("new_pay_password")
    public String newPayPassword;

    public static PasswordChangeRequest create(String userId, String token, int type, String password) {
        PasswordChangeRequest request = new PasswordChangeRequest();
        request.ursId = userId;
        request.ursToken = token;
        request.loginType = type;
        // The password is not sent as typed. Its md5Hex text is turned into bytes in the platform
        // default charset and Base64-encoded with NO_WRAP, so no line breaks get into the JSON.
        String md5 = CommonUtils.md5Hex(password);
        request.newPayPassword = Base64.encodeToString(md5.getBytes(), Base64.NO_WRAP);
        return request;
    }

}
