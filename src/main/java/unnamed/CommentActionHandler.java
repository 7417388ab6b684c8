/*
 * Handles one action for a context and id; dispatch returns the boolean it gives.
 */
package unnamed;

import android.content.Context;

public interface CommentActionHandler<T extends CommentAction> {

    public boolean handle(Context context, int id, T action);
}
