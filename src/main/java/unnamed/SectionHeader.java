/*
 * Wraps one title row in a vlayout DelegateAdapter that the owning page adds to its list. The
 * inner adapter reports one item or none according to shown and lays it out with a
 * LinearLayoutHelper whose top margin is the spacing. It binds the title info and the click
 * handling to the inflated section_header view.
 */
package unnamed;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.android.vlayout.DelegateAdapter;
import com.alibaba.android.vlayout.LayoutHelper;
import com.alibaba.android.vlayout.layout.LinearLayoutHelper;
import com.netease.bluebox.R;

/**
 * The title row above a list section. A title with "more" passes taps to the listener (with the
 * title info); the section's owner hides the row while the section has nothing to show.
 */
public class SectionHeader {

    private final SectionHeaderInfo.Title info;
    private final ItemActionListener listener;
    /**
     * Starts with a 12dp top margin; onCreateLayoutHelper hands out this same object, so
     * setSpacing changes the helper the list already holds.
     */
    private final LinearLayoutHelper style = new LinearLayoutHelper();
    private final HeaderAdapter adapter = new HeaderAdapter();
    private boolean shown = true;

    public SectionHeader(SectionHeaderInfo.Title info, ItemActionListener listener) {
        this.info = info;
        this.listener = listener;
        style.setMarginTop(CommonUtils.dpToPx(12));
    }

    /**
     * The space (px) between this header and the section above it.
     */
    public void setSpacing(int spacing) {
        style.setMarginTop(spacing);
    }

    public void setShown(boolean shown) {
        // Notifies only on a real change, which moves the item count between 0 and 1.
        if (this.shown != shown) {
            this.shown = shown;
            adapter.notifyDataSetChanged();
        }
    }

    public DelegateAdapter.Adapter getAdapter() {
        return adapter;
    }

    private class HeaderAdapter extends DelegateAdapter.Adapter<RecyclerView.ViewHolder> {

        @Override
        public LayoutHelper onCreateLayoutHelper() {
            return style;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.section_header, parent, false);
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        @SuppressWarnings("unchecked")
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            View view = holder.itemView;
            ((TextView) view.findViewById(R.id.title)).setText(info.title);
            ((TextView) view.findViewById(R.id.subtitle)).setText(info.subtitle);
            view.findViewById(R.id.more).setVisibility(info.more ? View.VISIBLE : View.GONE);
            // Without a listener, a row with more still shows the mark but takes no taps.
            if (info.more && listener != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onItemAction(v, info);
                    }
                });
            } else {
                // Bound views are recycled, and setting a listener also makes a view clickable, so
                // a reused row needs both the listener and the clickable flag cleared.
                view.setOnClickListener(null);
                view.setClickable(false);
            }
        }

        @Override
        public int getItemCount() {
            return shown ? 1 : 0;
        }
    }
}
