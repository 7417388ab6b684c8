/*
 * Gives DelegateAdapter sections a shared, replaceable item list. Subclasses supply the layout
 * helper and view holders and read items when binding.
 */
package unnamed;

import android.support.v7.widget.RecyclerView;

import com.alibaba.android.vlayout.DelegateAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Section of a DelegateAdapter showing a list of items of type I in holders of type H.
 */
public abstract class PromotionAdapterBase<H extends RecyclerView.ViewHolder, I> extends DelegateAdapter.Adapter<H> {

    protected List<I> items = new ArrayList<I>();

    /**
     * The list is kept as given, not copied; the whole section is shown again.
     */
    public void setItems(List<I> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null list set through setItems shows as an empty section instead of throwing.
        return items == null ? 0 : items.size();
    }
}
