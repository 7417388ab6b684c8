/*
 * Shows errors to the user through an Activity held by a weak reference. onCodeValue turns a code
 * into text with getMessageFor, then onCodeMessage shows that text as a toast, or as a dialog when
 * shouldGoBack returns true. Dismissing the dialog triggers the Activity's back handling. Nothing
 * is shown once the Activity has been collected or when the message is empty.
 */
package unnamed;

import android.app.Activity;
import android.text.TextUtils;

import java.lang.ref.WeakReference;

public class ActivityErrorReporter extends ErrorReporter {

    /**
     * Stays null when the constructor gets a null Activity, and then every report is dropped.
     */
    private WeakReference<Activity> activity = null;

    public ActivityErrorReporter(Activity a) {
        this(a ,false);
    }

    public ActivityErrorReporter(Activity a, boolean goBack) {
        if (a != null) {
            activity = new WeakReference<>(a);
        }
    }

    @Override
    public void onCodeValue(int code, int sourceCode) {
        onCodeMessage(code, getMessageFor(sourceCode));
    }

    @Override
    public void onCodeMessage(int code, String message) {
        if (activity != null && activity.get()!= null && !TextUtils.isEmpty(message)) {
            if (shouldGoBack(code)) {
                ToastUtils.showDialog(activity.get(), message, new ToastUtils.DialogCallback() {
                    @Override
                    public void onDismiss() {
                        if (activity != null && activity.get() != null) {
                            activity.get().onBackPressed();
                        }
                    }
                });
            } else {
                ToastUtils.showToast(activity.get(), message);
            }
        }
    }

    /**
     * Override to use the dialog-then-back path. It receives the first argument of onCodeMessage,
     * which ErrorReporter fills with its source id; that is always 0 here because no constructor
     * passes one.
     */
    public boolean shouldGoBack(int code) {
        return false;
    }

}
