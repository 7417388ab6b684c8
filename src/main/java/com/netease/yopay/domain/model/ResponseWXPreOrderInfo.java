/*
 * Maps the server's WeChat pre-order reply with status fields, the trade number and the prepay
 * parameters. PreOrderResponse exposes these as the order id and the pay info.
 */
package com.netease.yopay.domain.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import unnamed.PayInfo;
import unnamed.PreOrderResponse;
import unnamed.WeChatPayInfo;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ResponseWXPreOrderInfo extends PreOrderResponse {
    @JsonProperty("return_code")
    public String returnCode;
    @JsonProperty("return_msg")
    public String returnMsg;
    @JsonProperty("result_code")
    public String resultCode;
    @JsonProperty("out_trade_no")
    public String tradeNo;

    /**
     * 微信支付相关参数
     */
    @JsonProperty("prepay")
    public WeChatPayInfo payinfo;

    /**
     * Returns 1, where the Alipay reply returns 2; JsonIgnore keeps it from being written as a
     * JSON property.
     */
    @JsonIgnore
    public int getPayment() {
        return 1;
    }

    /**
     * Exposes the "prepay" object through the common PreOrderResponse type.
     */
    @JsonIgnore
    @Override
    public PayInfo getPayInfo() {
        return payinfo;
    }

    @Override
    public String getOrderId() {
        return tradeNo;
    }
}
