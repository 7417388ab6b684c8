/*
 * Base payment info; channels check payChannel before casting it.
 */
package unnamed;

/**
 * 支付信息基类。
 */
public class PayInfo {
    public int payChannel = 0;
}
