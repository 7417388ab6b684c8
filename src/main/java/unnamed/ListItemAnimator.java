/*
 * Turns off change animations on the default item animator, so a row updated in place rebinds
 * without a fade.
 */
package unnamed;

import android.support.v7.widget.DefaultItemAnimator;

/**
 * Item animator of the feed lists: rows added or removed animate as usual, while a row changed in
 * place (such as a post's countdown) is redrawn without the cross-fade.
 */
public class ListItemAnimator extends DefaultItemAnimator {
    public ListItemAnimator() {
        setSupportsChangeAnimations(false);
    }
}
