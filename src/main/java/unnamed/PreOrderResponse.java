/*
 * Server reply to a pre-order: an order id plus channel-specific payment info.
 */
package unnamed;

public abstract class PreOrderResponse {
    public abstract String getOrderId();
    public abstract PayInfo getPayInfo();
}
