/*
 * Abstract vlayout delegate adapter backed by a List. Its item count follows the list size, and an
 * enabled flag can force the count to zero.
 */
package unnamed;

import android.support.v7.widget.RecyclerView;

import java.util.List;
import com.alibaba.android.vlayout.DelegateAdapter;

/**
 * 基于List数据源的adapter item
 */
public abstract class DataListAdapter<T, U extends RecyclerView.ViewHolder> extends DelegateAdapter.Adapter<U> {
    protected List<T> items;
    protected boolean enabled = true;

    @Override
    public int getItemCount() {
        // Returns 0 when disabled or when no list has been set yet, so a null list is never
        // dereferenced.
        return enabled && items != null ? items.size() : 0;
    }

    public void setItems(List<T> items) {
        // The list is held by reference, not copied, and a full refresh is requested.
        this.items = items;
        notifyDataSetChanged();
    }

    public void updateItem(T item) {
        if (items != null) {
            // indexOf matches with equals; an item not in the list, or a null list, triggers no
            // notification.
            int pos = items.indexOf(item);
            if (pos >= 0) {
                // The item is passed as payload, so partial binds can tell this update from a full
                // rebind.
                notifyItemChanged(pos, item);
            }
        }
    }
}
