/*
 * Sends error text to an ErrorView held by a weak reference, which shows either a retry control or
 * the message. shouldRetry chooses between them; it returns false by default and receives the
 * source id and the text.
 */
package unnamed;

import android.text.TextUtils;

import java.lang.ref.WeakReference;

public class WeakViewErrorReporter extends ErrorReporter {

    private WeakReference<ErrorView> callback;

    public WeakViewErrorReporter(ErrorView v) {
        if (v != null) {
            this.callback = new WeakReference<ErrorView>(v);
        }
    }

    @Override
    public final void onCodeValue(int code, int sourceCode) {
        onCodeMessage(code, getMessageFor(sourceCode));
    }

    @Override
    public final void onCodeMessage(int code, String message) {
        if (callback != null && callback.get() != null && !TextUtils.isEmpty(message)) {
            if (shouldRetry(code, message)) {
                callback.get().showRetry();
            } else {
                callback.get().showError(message);
            }
        }
    }

    public boolean shouldRetry(int code, String message) {
        return false;
    }

    /**
     * Changes the wording. -5 and -6 keep the base text. The connectivity and SSL codes get a
     * fixed retry prompt with the code in brackets, so -3 gives the prompt followed by "[-3]".
     * Every other code gets the base text with a retry suffix added.
     */
    @Override
    public String getMessageFor(int code) {
        switch (code) {
            case -5:
            case -6:
                return super.getMessageFor(code);
            case -2:
            case -3:
            case -4:
            case -8:
            case -7:
                return "网络不给力，请点击重试" + "[" + code + "]";
            default:
                return super.getMessageFor(code) + "，请点击重试";
        }
    }

}
