/*
 * A row is prepared once through the setters and inflateView. bindData then runs for each message
 * it displays, and onRecycle runs when the view is recycled.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

/**
 * One row of a chat list: made once per view, then bound to each message shown in it.
 */
public interface ChatItem {
    void setContext(Context context);

    void setPresenter(ChatPresenter presenter);

    void setPosition(int position);

    View inflateView(LayoutInflater inflater);

    void bindData(Object data);

    void onRecycle();
}
