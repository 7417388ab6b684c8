/*
 * Backs a ListSection of posts with a DelegateAdapter whose rows reuse the user posts screen's
 * view holder and row layout. ListSection drives it through rows() and setItems; this class only
 * supplies the adapter and forwards items to it. The zone name is passed to every holder it
 * creates.
 */
package unnamed;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.android.vlayout.DelegateAdapter;
import com.alibaba.android.vlayout.LayoutHelper;
import com.alibaba.android.vlayout.layout.LinearLayoutHelper;
import com.netease.bluebox.R;
import com.netease.bluebox.fragment.UserPostsFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * A posts section (ListSection): the post rows are the user posts list's rows, opening a post in
 * the zone given.
 */
public class PostsSection extends ListSection<ThreadItem> {

    private final String zoneName;
    private final PostsAdapter adapter = new PostsAdapter();

    public PostsSection(Activity activity, SectionHeader header, ShortcutCard shortcutCard, String zoneName) {
        // Errors the section reports are shown through the activity.
        super(new ActivityErrorReporter(activity), header, shortcutCard);
        this.zoneName = zoneName;
        // Starts from an empty list, so the adapter has items before the first load arrives.
        adapter.setItems(new ArrayList<ThreadItem>());
        updateHeader();
    }

    @Override
    protected DelegateAdapter.Adapter rows() {
        return adapter;
    }

    @Override
    protected void setItems(List<ThreadItem> items) {
        adapter.setItems(items);
    }

    private class PostsAdapter extends DataListAdapter<ThreadItem, UserPostsFragment.PostViewHolder> {

        @Override
        public LayoutHelper onCreateLayoutHelper() {
            // Rows are stacked one per line in a single column.
            return new LinearLayoutHelper();
        }

        @Override
        public UserPostsFragment.PostViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_user_post, parent, false);
            // Every holder gets the same zone name, used when a post is opened.
            return new UserPostsFragment.PostViewHolder(view, zoneName);
        }

        @Override
        public void onBindViewHolder(UserPostsFragment.PostViewHolder holder, int position) {
            holder.bind(items.get(position));
        }
    }
}
