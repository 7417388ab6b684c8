/*
 * WeChat prepay parameters read from lowercase JSON keys. WeChatPayChannel.sendPayRequest copies
 * them one by one into a PayReq and turns timestamp into a string. The constructor sets channel 1
 * so that WeChatPayChannel.pay accepts the object.
 */
package unnamed;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/*
 * 微信支付信息类。
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class WeChatPayInfo extends PayInfo{
    @JsonProperty("prepayid")
    public String prepayId;

    @JsonProperty("package")
    public String packageValue;

    @JsonProperty("appid")
    public String appId;

    @JsonProperty("partnerid")
    public String partnerId;

    @JsonProperty("noncestr")
    public String nonceStr;

    @JsonProperty("timestamp")
    public Integer timestamp;

    @JsonProperty("sign")
    public String sign;

    public WeChatPayInfo() {
        this.payChannel = 1;
    }
}
