/*
 * An InputFilter that rebuilds the typed text only when it contains a character to drop. Otherwise
 * it returns null, so Android keeps the input unchanged.
 */
package unnamed;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Nickname input: emoji and other pictographs (surrogate pairs and symbol characters) are dropped
 * as they are typed or pasted; letters, digits, punctuation and spaces pass. Length is checked by
 * the screen, not here.
 */
public class NameInputFilter implements InputFilter {

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        StringBuilder kept = null;
        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            int type = Character.getType(c);
            boolean dropped = type == Character.SURROGATE || type == Character.OTHER_SYMBOL;
            // The first dropped character starts the copy with everything typed before it, and
            // later kept characters are appended to it. Example: a, an emoji pair, then b gives
            // ab.
            if (dropped && kept == null) {
                kept = new StringBuilder(source.subSequence(start, i));
            } else if (!dropped && kept != null) {
                kept.append(c);
            }
        }
        // null keeps the source as typed
        return kept;
    }
}
