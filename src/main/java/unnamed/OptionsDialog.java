/*
 * Turns a Builder's items into the parallel text and listener lists that DialogHelper expects,
 * keeping the same index for each item. It then applies the cancelable flag to the dialog and
 * returns that dialog.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of options in a dialog (DialogHelper's list dialog); a tap runs the option and closes it.
 */
public class OptionsDialog {

    public static class Builder {
        public String title;
        public boolean cancelable = true;
        public List<OptionItem> items = new ArrayList<>();
    }

    public static Dialog show(Builder builder, Context context) {
        List<String> texts = new ArrayList<>();
        List<View.OnClickListener> listeners = new ArrayList<>();
        for (OptionItem item : builder.items) {
            texts.add(item.text);
            listeners.add(item.listener);
        }
        Dialog dialog = DialogHelper.showListDialog(context, builder.title, texts, listeners);
        // A null result from DialogHelper is passed back to the caller untouched, with no flag
        // set.
        if (dialog != null) {
            dialog.setCancelable(builder.cancelable);
        }
        return dialog;
    }
}
