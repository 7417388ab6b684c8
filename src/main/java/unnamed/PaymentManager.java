/*
 * Singleton facade over channel objects keyed 1 for WeChat and 2 for Alipay. selectChannel picks
 * the active one, and the three PaymentChannel methods forward to it or report error 11 when none
 * is selected. The channel map is static but is filled by the private constructor, so it stays
 * empty until getInstance first runs.
 */
package unnamed;

import android.app.Activity;

import com.netease.yopay.api.exception.PayException;

import java.util.HashMap;
import java.util.Map;

/**
 * 支付管理器，是支付通道的聚合。
 */
public class PaymentManager implements PaymentChannel {
    private static PaymentManager instance = null;
    /**
     * Shared by all callers; a channel keeps its own state, such as stored pay info, across
     * selections.
     */
    private static final Map<Integer, PaymentChannel> channels = new HashMap<Integer, PaymentChannel>();
    private PaymentChannel channel = null;

    public static PaymentManager getInstance() {
        if (instance == null) {
            instance = new PaymentManager();
        }
        return instance;
    }

    private PaymentManager() {
        // Key 0 maps to null; selectChannel never picks it, since it accepts only 1 and 2.
        channels.put(0, null);
        channels.put(1, new WeChatPayChannel());
        channels.put(2, new AliPayChannel());
    }

    /**
     * 选择使用的支付通道。
     *
     * @param type 支付通道类型。
     */
    public void selectChannel(int type) {
        // Any other type leaves the current choice unchanged, e.g. selectChannel(3) after
        // selectChannel(1) still uses WeChat.
        if (type > 0 && type <= 2) {
            channel = channels.get(type);
        }
    }

    /**
     * 获取微信通道实例
     *
     * @return 微信通道实例
     */
    public WeChatPayChannel getWeChatPayChannel() {
        // Returns the WeChat instance whatever channel is currently selected.
        return (WeChatPayChannel) channels.get(1);
    }

    @Override
    public void requestPreOrder(int amount, ResultCallback<PreOrderResponse> callback) {
        // Without a prior selectChannel call, each operation fails at once with error 11 and makes
        // no request.
        if (channel != null) {
            channel.requestPreOrder(amount, callback);
        } else {
            callback.onError(PayException.create(11,"未设置支付通道"));
        }
    }

    /**
     * 执行支付。
     *
     * @param payInfo 待支付信息
     * @param activity 持有的Activity
     * @param callback 支付回调
     */
    @Override
    public void pay(PayInfo payInfo, Activity activity, PaymentCallback callback) {
        if (channel != null) {
            channel.pay(payInfo, activity, callback);
        } else {
            callback.onError(PayException.create(11,"未设置支付通道"));
        }
    }

    /**
     * 查询订单。
     *
     * @param outTradeNo 待查询的订单号
     * @param callback   回调
     */
    @Override
    public void queryOrder(String outTradeNo, ResultCallback<PayResult> callback) {
        if (channel != null) {
            channel.queryOrder(outTradeNo, callback);
        } else {
            callback.onError(PayException.create(11,"未设置支付通道"));
        }
    }
}
