/*
 * Wraps a purchase query reply: a return code, a message, and price and stock data. Each getter
 * returns -1 unless retCode is 0 and data is present. retCode starts at -1, so a reply without
 * "ret_code" counts as failed.
 */
package unnamed;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PurchaseResponse {

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class PurchaseData {
        @JsonProperty("quota")
        public int quota; // 购买数量上限
        @JsonProperty("stock")
        public int stock; // 库存
        @JsonProperty("original_price")
        public int originalPrice; // 原价
        @JsonProperty("price")
        public int price; // 折扣价
        @JsonProperty("type")
        public int type;
        @JsonProperty("gid")
        public int gid;
    }

    /**
     * Starts as an empty PurchaseData, but an explicit JSON null would replace it, which is why
     * the getters also check for null.
     */
    @JsonProperty("data")
    public PurchaseData data = new PurchaseData();
    @JsonProperty("ret_code")
    public int retCode = -1;
    @JsonProperty("message")
    public String message = "";

    public int getPrice() {
        return retCode == 0 && data != null ? data.price: -1;
    }

    public int getOriginalPrice() {
        return retCode == 0 && data != null ? data.originalPrice: -1;
    }

    public int getType() {
        return retCode == 0 && data != null ? data.type: -1;
    }

    /**
     * Takes the smaller of the remaining quota and the stock. For example, quota 5 with 2 already
     * bought and stock 10 gives 3, and the same with stock 1 gives 1. If userPurchased exceeds
     * quota, the result is negative.
     */
    public int getAvailableCount(int userPurchased) {
        return retCode == 0 && data != null ? Math.min(data.quota - userPurchased, data.stock): -1;
    }
}
