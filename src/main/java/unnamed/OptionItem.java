/*
 * Immutable pair of a label and a click listener, made only through create. OptionsDialog splits
 * these pairs into the parallel lists that DialogHelper takes.
 */
package unnamed;

import android.view.View;

/**
 * One entry of an OptionsDialog: its text and what a tap on it does.
 */
public class OptionItem {
    public final String text;
    public final View.OnClickListener listener;

    private OptionItem(String text, View.OnClickListener listener) {
        this.text = text;
        this.listener = listener;
    }

    public static OptionItem create(String text, View.OnClickListener listener) {
        return new OptionItem(text, listener);
    }
}
