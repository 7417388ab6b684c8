/*
 * Order status returned by queryOrder and mapped from snake_case JSON keys; unknown keys are
 * ignored, so they don't fail deserialization.
 */
package unnamed;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * 支付结果。
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PayResult {
    @JsonProperty("state")
    public int state;
    @JsonProperty("created_at")
    public long createdAt;
    @JsonProperty("out_trade_no")
    public String outTradeNo;
    @JsonProperty("code")
    public int code;
    @JsonProperty("message")
    public String message;
}
