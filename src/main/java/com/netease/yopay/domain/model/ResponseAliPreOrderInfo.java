/*
 * Maps the server's Alipay pre-order reply: status fields, the trade number and the order object.
 * The common PreOrderResponse getters hand these out as the order id and the pay info.
 */
package com.netease.yopay.domain.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import unnamed.PayInfo;
import unnamed.PreOrderResponse;

/**
 * model object of responsed AliPay order info
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ResponseAliPreOrderInfo extends PreOrderResponse {
    @JsonProperty("return_code")
    public String returnCode;
    @JsonProperty("return_msg")
    public String returnMsg;
    @JsonProperty("result_code")
    public String resultCode;
    @JsonProperty("out_trade_no")
    public String tradeNo;
    /**
     * Deserialised into AliPayInfo, whose constructor sets channel 2, the same value that
     * getPayment returns.
     */
    @JsonProperty("order")
    public AliPayInfo payinfo;

    /**
     * Returns 2 for Alipay orders.
     */
    @JsonIgnore
    public int getPayment() {
        return 2;
    }

    /**
     * Exposes the "order" object through the common PreOrderResponse type.
     */
    @JsonIgnore
    @Override
    public PayInfo getPayInfo() {
        return payinfo;
    }

    @Override
    public String getOrderId() {
        // The order id is the out_trade_no value, and it is null if the reply lacked that key.
        return tradeNo;
    }
}
