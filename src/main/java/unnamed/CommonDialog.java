/*
 * The Builder keeps a view and a cancelable flag, and create applies them to a new dialog, so each
 * create call yields a separate dialog.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

/**
 * A plain dialog showing a caller's own view (buttons and all), with no title bar.
 */
public class CommonDialog extends Dialog {

    public CommonDialog(Context context) {
        super(context);
        // Done in the constructor because the title feature must be requested before
        // setContentView adds content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    public static class Builder {
        private final Context context;
        private View view;
        private boolean cancelable = true;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setView(View view) {
            this.view = view;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public CommonDialog create() {
            CommonDialog dialog = new CommonDialog(context);
            // Without a view, the dialog has no content of its own.
            if (view != null) {
                dialog.setContentView(view);
            }
            dialog.setCancelable(cancelable);
            // One flag drives both back-key cancel and cancel on a touch outside.
            dialog.setCanceledOnTouchOutside(cancelable);
            return dialog;
        }
    }
}
