/*
 * Alipay payment channel. requestPreOrder posts a recharge request with channel code 2 and keeps
 * the AliPayInfo from the server's reply in a field. pay then gives that info's string form to the
 * Alipay PayTask and waits on the calling thread for the reply string. It parses the
 * semicolon-separated reply and reports success, cancellation or error through the base-class
 * notify methods. The aliPayInfo field links the two calls, so pay uses either the info from the
 * last successful pre-order or a PayInfo passed in with payChannel 2.
 */
package unnamed;

import android.app.Activity;

import com.fasterxml.jackson.core.type.TypeReference;
import com.netease.yopay.api.exception.PayException;
import com.netease.yopay.domain.model.AliPayInfo;
import com.netease.yopay.domain.model.ResponseAliPreOrderInfo;
import com.alipay.sdk.app.PayTask;
import com.netease.yopay.network.HttpClient;
import com.netease.yopay.network.callback.JsonResponseCallback;
import com.netease.yopay.network.callback.ResponseData;
import com.netease.yopay.network.request.RequestParams;

import java.util.HashMap;
import java.util.Map;

/*
 * 支付宝支付通道
 */
public class AliPayChannel extends BasePaymentChannel {
    /**
     * Written by requestPreOrder on a 200 response and by pay when given channel-2 info; the most
     * recent write is what pay sends.
     */
    private AliPayInfo aliPayInfo;
    private PayTask payTask = null;

    @Override
    public void requestPreOrder(int amount, final ResultCallback<PreOrderResponse> callback) {
        // Serialized as the JSON body {num, pay_channel}; channel code 2 tells the server to
        // return Alipay pre-order info.
        final PrePayRequest request = new PrePayRequest();
        request.amount = amount;
        request.payChannel = 2;
        HttpClient.getInstance().send(new RequestParams.Builder()
                .url(buildUrl("/recharge", true))
                .body(request)
                .post().build(), new JsonResponseCallback<ResponseAliPreOrderInfo>(new TypeReference<ResponseAliPreOrderInfo>() {
        }) {
            @Override
            protected void onResponse(ResponseData<ResponseAliPreOrderInfo> response) {
                // Only HTTP 200 counts as a reply; any other status becomes error 101 with the
                // status appended, e.g. "网络错误500".
                if (response.getStatusCode() == 200) {
                    // Stored here before the callback runs, so a pay call made from inside
                    // onResult already sees the new info.
                    aliPayInfo = (AliPayInfo) response.getData().getPayInfo();
                    if (aliPayInfo != null) {
                        callback.onResult(response.getData());
                    } else {
                        callback.onError(PayException.createWithChannel(103,"预支付信息不存在", 2));
                    }
                } else {
                    callback.onError(PayException.createWithChannel(101, "网络错误"+response.getStatusCode(), 2));
                }
            }
        });
    }

    @Override
    public void pay(PayInfo payInfo, final Activity activity, final PaymentCallback callback) {
        // Info for another channel is ignored, and the info stored by requestPreOrder is used
        // instead.
        if (payInfo.payChannel == 2) {
            aliPayInfo = (AliPayInfo) payInfo;
        }

        // Stores the callback; it must run before the notify calls below, or they would reach the
        // previous pay's callback or none.
        super.pay(payInfo, activity, callback);

        payTask =  new PayTask(activity);
        String info = payTask.pay(aliPayInfo.toString(), true);
        PayLogger.log(info);

        // Only the resultStatus, result and memo entries are kept; other segments of the reply are
        // dropped.
        Map<String, String> result = parseResult(info);

        // If the reply has no resultStatus segment, Integer.valueOf(null) throws
        // NumberFormatException and no callback is notified.
        int resultStatus = Integer.valueOf(result.get("resultStatus"));
        String memo = result.get("memo");
        // 6001 maps to cancel and 9000 to success; any other code becomes an error carrying memo
        // and the numeric code.
        switch (resultStatus) {
            case 6001:
                notifyCancel();
                break;
            case 9000:
                notifySuccess();
                break;
            default:
                notifyError(PayException.createWithChannelError(memo, 2, resultStatus));
        }
    }

    /**
     * Splits the reply on ';' and keeps segments by prefix, e.g.
     * "resultStatus={9000};memo={};result={x}" gives resultStatus "9000", memo "" and result "x".
     */
    private Map<String, String> parseResult(String result) {
        String[] ret = result.split(";");
        Map<String, String> map = new HashMap<String, String>();
        for (String str : ret) {
            if (str.startsWith("resultStatus")) {
                map.put("resultStatus", extractField(str, "resultStatus"));
            }
            if (str.startsWith("result")) {
                map.put("result", extractField(str, "result"));
            }
            if (str.startsWith("memo")) {
                map.put("memo", extractField(str, "memo"));
            }
        }
        return map;
    }

    /**
     * Returns the text between "field={" and the last '}', e.g. "memo={ok}" gives "ok"; a segment
     * with no '}' makes substring throw StringIndexOutOfBoundsException.
     */
    private String extractField(String value, String field) {
        String beginStr = field + "={";
        int begin = value.indexOf(beginStr);
        return value.substring(begin + beginStr.length(), value.lastIndexOf("}"));
    }
}
