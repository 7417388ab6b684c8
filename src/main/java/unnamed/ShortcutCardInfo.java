/*
 * Immutable texts and the visibility rule of a shortcut card; ShortcutCard reads these fields when
 * binding and when deciding its item count.
 */
package unnamed;

import android.view.View;

/**
 * What a shortcut card (a prompt with one button, on one's own page) shows. With onlyWhenEmpty
 * the card shows only while its section has nothing else to show (an invitation to add the first
 * item); otherwise always.
 */
public abstract class ShortcutCardInfo {

    /**
     * Taps on the card's button.
     */
    public interface Listener extends View.OnClickListener {
    }

    public final String title;
    public final String desc;
    public final String action;
    public final boolean onlyWhenEmpty;

    /**
     * Protected, so a card's info is always one of the subclasses, such as Text.
     */
    protected ShortcutCardInfo(String title, String desc, String action, boolean onlyWhenEmpty) {
        this.title = title;
        this.desc = desc;
        this.action = action;
        this.onlyWhenEmpty = onlyWhenEmpty;
    }

    /**
     * A card of a title, a line of text and a button.
     */
    public static class Text extends ShortcutCardInfo {

        public Text(String title, String desc, String action, boolean onlyWhenEmpty) {
            // Passes everything through unchanged; Text adds no fields of its own.
            super(title, desc, action, onlyWhenEmpty);
        }
    }
}
