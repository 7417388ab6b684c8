/*
 * Generic row holder whose subclasses fill their views for one data item in bind, with optional
 * extras.
 */
package unnamed;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class BaseViewHolder<T> extends RecyclerView.ViewHolder {

    public BaseViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * Extras carry per-row values that are not part of the item, such as the list position.
     */
    public abstract void bind(T data, Object...extras);
}
