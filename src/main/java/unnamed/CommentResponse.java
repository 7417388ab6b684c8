/*
 * Jackson model with message, ret_code and order fields; unknown JSON properties are ignored, and
 * missing ones keep the defaults shown.
 */
package unnamed;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CommentResponse {

    @JsonProperty("message")
    public String message = "";

    @JsonProperty("ret_code")
    public int retCode = 0;

    @JsonProperty("order")
    public ProductDetailResponse order = new ProductDetailResponse();
}
