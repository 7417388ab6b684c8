/*
 * Shows each error as a short toast centered on the screen. The toast is built from the
 * application context, so no Activity is needed. Code-based reports are first turned into text
 * with getMessageFor, and empty messages are dropped.
 */
package unnamed;

import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Toast;

import com.netease.bluebox.AppContext;

public class ToastErrorReporter extends ErrorReporter {

    public ToastErrorReporter() {
    }

    @Override
    public final void onCodeValue(int code, int sourceCode)  {
        onCodeMessage(code, getMessageFor(sourceCode));
    }

    @Override
    public final void onCodeMessage(int code, String message) {
        if (!TextUtils.isEmpty(message)) {
            Toast toast = Toast.makeText(AppContext.getInstance(), message, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }
}
