package unnamed;

public class PayResult2 {
    /**
     * 0 means success, as set by BasePaymentChannel.notifySuccess.
     */
    public int code;
    public String message;
}
