/*
 * Body that carries a pay password, encoded the same way as in the change-password request.
 */
package unnamed;

import android.util.Base64;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class PasswordRequest {

    @JsonProperty("pay_password")
    public String pwd;

    public static PasswordRequest create(String password) {
        PasswordRequest request = new PasswordRequest();
        // md5Hex of the password, Base64-encoded without line wrapping.
        String md5 = CommonUtils.md5Hex(password);
        request.pwd = Base64.encodeToString(md5.getBytes(), Base64.NO_WRAP);
        return request;
    }

}
