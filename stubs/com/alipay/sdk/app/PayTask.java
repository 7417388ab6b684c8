// Stand-in for the Alipay SDK's PayTask (com.alipay.sdk.app, not served): billing stand-in. There is no
// Alipay app or server here, so every payment answers "cancelled" (resultStatus 6001). Only a test's own
// call to setResultStatus may make it answer otherwise.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

    private static int resultStatus = 6001;

    public PayTask(Activity activity) {
    }

    /** For tests only: the result status the following payments answer. */
    public static void setResultStatus(int status) {
        resultStatus = status;
    }

    /**
     * Returns at once and ignores both arguments, whereas the SDK's pay blocks until the payment
     * ends.
     */
    public String pay(String orderInfo, boolean showLoading) {
        return "resultStatus={" + resultStatus + "};memo={" + (resultStatus == 6001 ? "用户取消" : "")
                + "};result={}";
    }
}
