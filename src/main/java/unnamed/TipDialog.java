/*
 * Builds, but does not show, a non-cancelable two-button tip dialog from dialog_tip and routes
 * button taps to a Callback. The caller must show the returned dialog, and must also close it,
 * because neither button dismisses it.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.netease.bluebox.R;

public class TipDialog {

    public interface Callback {

        void onNegative();

        void onPositive();
    }


    /**
     * callback must be non-null, because both click handlers call it unconditionally. A null or
     * empty titleBold keeps the layout's own text, while title, negative and positive are set as
     * given.
     */
    public static Dialog create(Activity context, CharSequence titleBold, CharSequence title,
                                CharSequence negative,
                                CharSequence positive,
                                final Callback callback) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View dialogLayout = LayoutInflater.from(context).inflate(R.layout.dialog_tip, null);
        builder.setView(dialogLayout);
        // Back and outside touches are ignored, which leaves the two buttons as the only exit.
        builder.setCancelable(false);


        TextView tvTitleBold = (TextView) dialogLayout.findViewById(R.id.dialog_title_bold);

        TextView tvTitle = (TextView) dialogLayout.findViewById(R.id.dialog_title);

        Button btnSingle = (Button) dialogLayout.findViewById(R.id.dialog_single_btn);

        View btnGroup = dialogLayout.findViewById(R.id.dialog_btns_group);

        Button btnNegative = (Button) dialogLayout.findViewById(R.id.dialog_negative_btn);

        Button btnPositive = (Button) dialogLayout.findViewById(R.id.dialog_positive_btn);

        if (!TextUtils.isEmpty(titleBold)) {
            tvTitleBold.setText(titleBold);
        }
        tvTitle.setText(title);

        // initialize actions
        btnSingle.setVisibility(View.GONE);
        btnGroup.setVisibility(View.VISIBLE);

        btnNegative.setText(negative);
        btnNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog stays open here; onNegative decides whether to close it.
                callback.onNegative();
            }
        });

        btnPositive.setText(positive);
        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onPositive();
            }
        });


        return builder.create();

    }
}
