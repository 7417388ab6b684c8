/*
 * Every toast variant goes through showToast on the application context, and every dialog variant
 * goes through showDialog; the many entry points differ only in name. A toast's callback is not
 * tied to the toast: it is posted on a main-looper Handler after a fixed delay. Dialogs are
 * tracked in a weak map keyed by context, so each context has at most one dialog and a destroyed
 * activity's entry can be collected.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;


import java.util.Map;
import java.util.WeakHashMap;

/**
 * Short messages: toasts (the callback runs once the toast is gone) and one-button message dialogs
 * (the callback runs when the dialog is closed). An activity's open dialog is closed with
 * dismissDialog, which BaseActivity calls when it is destroyed.
 */
public class ToastUtils {

    /** Toast.LENGTH_SHORT lasts about two seconds. */
    private static final long TOAST_MILLIS = 2000;

    /**
     * Bound to the main looper, so toast callbacks run on the UI thread whichever thread called
     * showToast.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Weak keys let an activity that is never passed to dismissDialog still be collected. A dialog
     * the user closed stays here until the next showDialog or dismissDialog for that context.
     */
    private static final Map<Context, Dialog> dialogs = new WeakHashMap<>();

    public interface DialogCallback {
        void onDismiss();
    }

    // ---- toasts ----

    public static void showToast(Context context, String message) {
        showToast(context, message, null);
    }

    public static void showToast(Context context, String message, final DialogCallback callback) {
        if (context == null) {
            return;
        }
        // A null or empty message shows no toast, but a given callback still fires after
        // TOAST_MILLIS.
        if (!isEmptyText(message)) {
            // The application context keeps the toast from holding on to the activity while it is
            // shown.
            Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
        }
        if (callback != null) {
            // Nothing cancels this post, so the callback runs after the delay even if the
            // context's activity has finished meanwhile.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    callback.onDismiss();
                }
            }, TOAST_MILLIS);
        }
    }

    public static void show(Context context, String message) {
        showToast(context, message, null);
    }

    public static void show(Context context, String message, DialogCallback callback) {
        showToast(context, message, callback);
    }

    public static void showToastWithCallback(Context context, String message, DialogCallback callback) {
        showToast(context, message, callback);
    }

    public static void showMessage(Context context, String message) {
        showToast(context, message, null);
    }

    public static void showMessage(Context context, String message, DialogCallback callback) {
        showToast(context, message, callback);
    }

    public static void showError(Context context, String message) {
        showToast(context, message, null);
    }

    public static void showError(Context context, String message, DialogCallback callback) {
        showToast(context, message, callback);
    }

    public static void showErrorToast(Context context, String message) {
        showToast(context, message, null);
    }

    public static void showSuccess(Context context, String message, DialogCallback callback) {
        showToast(context, message, callback);
    }

    public static void showNoNetwork(Context context) {
        if (context != null) {
            showToast(context, "网络不给力，请检查网络设置", null);
        }
    }

    public static void showLoginRequiredToast(Context context) {
        showToast(context, "请先登录", null);
    }

    // ---- dialogs ----

    public static void showDialog(Context context, String message, DialogCallback callback) {
        // A finishing activity gets no dialog, since its window is going away.
        if (context == null || (context instanceof Activity && ((Activity) context).isFinishing())) {
            return;
        }
        // Closes any earlier dialog of this context first, without running its callback, so the
        // map holds only the newest dialog.
        dismissDialog(context);
        final DialogCallback cb = callback;
        // A null listener on the positive button still closes the dialog, which runs the dismiss
        // listener. setCancelable(false) leaves that button as the only way out besides
        // dismissDialog.
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("确定", null)
                .create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                if (cb != null) {
                    cb.onDismiss();
                }
            }
        });
        dialogs.put(context, dialog);
        dialog.show();
    }

    public static void showSuccessDialog(Context context, String message, DialogCallback callback) {
        showDialog(context, message, callback);
    }

    public static void showPopup(Context context, String message, DialogCallback callback) {
        showDialog(context, message, callback);
    }

    public static void showErrorPopup(Context context, String message, DialogCallback callback) {
        showDialog(context, message, callback);
    }

    public static void dismissDialog(Context context) {
        Dialog dialog = dialogs.remove(context);
        if (dialog != null && dialog.isShowing()) {
            // Closed by the app, not by the user: the callback does not run.
            dialog.setOnDismissListener(null);
            dialog.dismiss();
        }
    }

    private static boolean isEmptyText(String s) {
        return s == null || s.length() == 0;
    }
}
