/*
 * JSON request body that holds one numeric uid, built through create. Because uid is an int it is
 * always written, as 0 when unset.
 */
package unnamed;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class UidRequest {

    @JsonProperty("uid")
    public int uid;

    public static UidRequest create(int uid) {
        UidRequest request = new UidRequest();
        request.uid = uid;
        return request;
    }

}
