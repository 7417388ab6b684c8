/*
 * Abstract vlayout delegate adapter that holds a single row which can be switched on or off.
 * Subclasses supply only the layout id. The row is wrapped in a FooterViewHolder, whose setup and
 * bind hooks subclasses may override. The linear layout helper is shared across calls.
 */
package unnamed;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import com.alibaba.android.vlayout.DelegateAdapter;
import com.alibaba.android.vlayout.LayoutHelper;
import com.alibaba.android.vlayout.layout.LinearLayoutHelper;

/**
 * 只包含一个条目的adapter item，可开关
 */
public abstract class FooterAdapter extends DelegateAdapter.Adapter {
    protected LayoutHelper footerData;
    protected boolean footerEnabled = true;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every view type inflates the same layout, because this adapter only ever has one row.
        View view = LayoutInflater.from(parent.getContext()).inflate(getFooterLayoutId(), parent, false);
        return new FooterViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The type check lets holders of another type pass through without being bound.
        if (holder instanceof FooterViewHolder) {
            ((FooterViewHolder) holder).bindFooter();
        }
    }

    @Override
    public int getItemCount() {
        // Either one row or none, so position is always 0 when binding.
        return footerEnabled ? 1 : 0;
    }

    /**
     * The LinearLayoutHelper is created lazily on first call and reused after that.
     */
    @Override
    public LayoutHelper onCreateLayoutHelper() {
        if (footerData == null) {
            footerData = new LinearLayoutHelper();
        }
        return footerData;
    }

    public void setFooterEnabled(boolean enabled) {
        // Notification happens only when the flag actually changes, which avoids redundant full
        // refreshes.
        if (footerEnabled != enabled) {
            footerEnabled = enabled;
            notifyDataSetChanged();
        }
    }

    public abstract int getFooterLayoutId();

    /**
     * Holder whose setupView hook runs inside the constructor; a subclass override there runs
     * before that subclass's own field initializers.
     */
    public static class FooterViewHolder extends RecyclerView.ViewHolder {

        public FooterViewHolder(View itemView) {
            super(itemView);
            setupView(itemView);
        }

        protected void setupView(View v) {
        }

        protected void bindFooter() {
        }
    }
}
