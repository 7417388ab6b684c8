/*
 * Carries a payment failure as a checked exception with an error code, the payment channel
 * involved and that channel's own error code. The static factories fill these fields in after
 * construction and then refresh the stack trace.
 */
package com.netease.yopay.api.exception;

public class PayException extends Exception {

    protected int mErrorCode = -1;
    protected int mPaymentChannel = 0; // 支付失败情况下的充值渠道
    /**
     * Set only by createWithChannelError, which also fixes mErrorCode at 10; otherwise it stays
     * -1.
     */
    private int mPaymentChannelErrorCode = -1;

    public PayException(String detailMessage) {
        super(detailMessage);
    }

    public static PayException create(int errorCode, String msg) {
        PayException e = new PayException(msg);
        e.mErrorCode = errorCode;
        e.fillInStackTrace();
        return e;
    }

    public static PayException createWithChannel(int errorCode, String msg, int paymentChannel) {
        PayException e = new PayException(msg);
        e.mErrorCode = errorCode;
        e.mPaymentChannel = paymentChannel;
        e.fillInStackTrace();
        return e;
    }

    public static PayException createWithChannelError(String msg, int paymentChannel, int errCode) {
        PayException e = new PayException(msg);
        e.mErrorCode = 10;
        e.mPaymentChannel = paymentChannel;
        e.mPaymentChannelErrorCode = errCode;
        e.fillInStackTrace();
        return e;

    }
}
