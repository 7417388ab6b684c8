/*
 * Adapter for a block of thread cards in a virtual-layout list. It builds holders from
 * item_info_thread, binds each ThreadItem by position, and supplies one cached linear layout
 * helper with 12 dp margins on every side and a card background color. Tapping a card opens the
 * thread detail screen for that thread's id.
 */
package unnamed;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.netease.bluebox.AppContext;
import com.netease.bluebox.R;
import com.netease.bluebox.thread.ui.ThreadDetailActivity;
import com.alibaba.android.vlayout.LayoutHelper;
import com.alibaba.android.vlayout.layout.LinearLayoutHelper;

public class ThreadInfoAdapter extends DataListAdapter<ThreadItem, ThreadInfoHolder> {


    LayoutHelper decoration;

    @Override
    public void onBindViewHolder(ThreadInfoHolder holder, int position) {
        bindHolder(holder, position);
    }

    @Override
    public ThreadInfoHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }


    @Override
    public LayoutHelper onCreateLayoutHelper() {
        // The helper is built on the first call and then reused, so every call returns the same
        // margins and color.
        if (decoration == null) {
            // This local variable shadows the field until the assignment below stores it.
            LinearLayoutHelper decoration = new LinearLayoutHelper();
            decoration.setMargin(CommonUtils.dpToPxDefault(12), CommonUtils.dpToPxDefault(12),
                    CommonUtils.dpToPxDefault(12), CommonUtils.dpToPxDefault(12));
            decoration.setBgColor(AppContext.getInstance().getResources().getColor(R.color.ColorBgCard));
            this.decoration = decoration;
        }
        return decoration;
    }

    public ThreadInfoHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.item_info_thread, parent, false);
        ThreadInfoHolder holder = new ThreadInfoHolder(view, itemClickListener);
        return holder;
    }

    public void bindHolder(ThreadInfoHolder holder, int position) {
        holder.bind(items.get(position));
    }

    private ItemActionListener<ThreadItem> itemClickListener = new ItemActionListener<ThreadItem>() {
        @Override
        public void onItemAction(View view, ThreadItem data, Object... payload) {
            // The view's context is cast to Activity, so the list must be shown inside an
            // activity. The source tag passed along is bluebox_info.
            ThreadDetailActivity.start((Activity) view.getContext(), data.id, "bluebox_info");
        }
    };
}
