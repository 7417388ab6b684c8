/*
 * Bottom-sheet dialog fragment whose setupDialog first lets the superclass configure the dialog,
 * then replaces its content with the pop_select_image_bucket layout.
 */
package com.netease.bluebox.imageselect;

import android.app.Dialog;
import android.support.design.widget.BottomSheetDialogFragment;

import com.netease.bluebox.R;

public class BucketListFragment extends BottomSheetDialogFragment {
    public BucketListFragment() {
    }

    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        dialog.setContentView(R.layout.pop_select_image_bucket);
    }
}
