/*
 * Callback that a rich-text view calls with the context and the tapped link's text.
 */
package unnamed;

import android.content.Context;

/**
 * Told when a link in rich text is tapped.
 */
public interface LinkClickListener {
    void onLinkClick(Context context, String link);
}
