/*
 * JSON body of a pre-order request: num carries the amount and pay_channel the channel code, 1 or
 * 2.
 */
package unnamed;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * 请求预订单请求体。
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PrePayRequest {
    @JsonProperty("num")
    public Integer amount;

    @JsonProperty("pay_channel")
    public Integer payChannel;
}
