/*
 * Purchase request with a pay token, goods id, quantity and client id.
 */
package unnamed;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class PayRequest {

    @JsonProperty("pay_token")
    public String payToken;

    /**
     * Boxed, so under NON_NULL an unset gid or num is left out instead of being sent as 0.
     */
    @JsonProperty("gid")
    public Integer gid;

    @JsonProperty("num")
    public Integer num;

    @JsonProperty("client_id")
    public String clientId;

    public static PayRequest create(String payToken, int goodId, int num) {
        PayRequest request = new PayRequest();
        request.payToken = payToken;
        request.gid = goodId;
        request.num = num;
        // Always set to "", so client_id is sent as an empty string, not left out.
        request.clientId = "";
        return request;
    }

}
