/*
 * Balance response model. State 2 means success, and getTotalYoNum gives the balance only in that
 * case, otherwise -1. Null fields are left out when written, and unknown JSON keys are ignored
 * when read.
 */
package unnamed;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * 余额信息。
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class PayState {
    @JsonProperty("state")
    public int state;

    @JsonProperty("data")
    public BalanceData data = new BalanceData();

    /**
     * 是否已设置支付密码
     */
    @JsonProperty("has_pay_pswd")
    public boolean hasPayPswd = false;

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class BalanceData {
        @JsonProperty("total_yo_num")
        public int totalYoNum = 0;
    }

    /**
     * 是否成功
     * @return true是
     */
    public boolean isSuccess() {
        return state == 2;
    }

    public boolean hasPayPassword() {
        return hasPayPswd;
    }

    /**
     * 获取钻石总数。
     *
     * @return 实际钻石数
     */
    public int getTotalYoNum() {
        if (data != null && isSuccess()) {
            return data.totalYoNum;
        }
        // E.g. state 1 with total_yo_num 500 still returns -1, as does a JSON "data": null.
        return -1;
    }
}
