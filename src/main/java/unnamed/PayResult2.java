package unnamed;

public class PayResult2 {
    /**
     * 0 means success, as set by BasePaymentChannel.notifySuccess.
     */
    public int code;
    public String message;
    /**
     * With code 3: the path, inside this app's package, of the activity that receives the result.
     */
    public String activityName;
}
