/*
 * Reuses FooterAdapter's footer as a blank section. Showing the blank switches the footer, and
 * every view holder, whatever its type, is built by the subclass's onCreateBlankHolder.
 */
package unnamed;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

/**
 * A one-row list section for a blank page, hidden or shown as a whole; the subclass makes its view.
 */
public abstract class BlankAdapter extends FooterAdapter {

    public abstract RecyclerView.ViewHolder onCreateBlankHolder(ViewGroup parent, int viewType);

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return onCreateBlankHolder(parent, viewType);
    }

    /**
     * The blank row's view comes from onCreateBlankHolder, not from a layout id.
     */
    @Override
    public int getFooterLayoutId() {
        return 0;
    }

    public void setBlankVisible(boolean visible) {
        // There is no separate flag here: the blank's visibility is exactly FooterAdapter's footer
        // state.
        setFooterEnabled(visible);
    }

    public static class BlankHolder extends FooterViewHolder {

        public BlankHolder(View itemView) {
            super(itemView);
        }
    }
}
