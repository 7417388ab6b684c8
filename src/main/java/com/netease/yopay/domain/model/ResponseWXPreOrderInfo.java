package com.netease.yopay.domain.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import unnamed.PayInfo;
import unnamed.PreOrderInfo;
import unnamed.WXPrepayInfo;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ResponseWXPreOrderInfo extends PreOrderInfo {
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
    public WXPrepayInfo payinfo;

    /**
     * Returns 1 for WeChat orders.
     */
    @JsonIgnore
    public int getPayment() {
        return 1;
    }

    /**
     * Exposes the "prepay" object through the common PreOrderInfo type.
     */
    @JsonIgnore
    @Override
    public PayInfo getPayInfo() {
        return payinfo;
    }

    @Override
    public String getTradeNo() {
        return tradeNo;
    }
}
