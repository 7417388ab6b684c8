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
 * A posts section: its header, an optional shortcut card and the post rows (the user posts list's
 * rows, opening a post in the zone given). The header shows only while there is something under
 * it. Events to the listener: 0 when a load ends with the posts, 2 when it fails.
 */
public class PostsSection implements ListContract.View2<ThreadItem> {

    private final Activity activity;
    private final SectionHeader header;
    private final ShortcutCard shortcutCard;
    private final String zoneName;
    private final PostsAdapter adapter = new PostsAdapter();
    private ViewComponent.OnEventListener listener;

    public PostsSection(Activity activity, SectionHeader header, ShortcutCard shortcutCard, String zoneName) {
        this.activity = activity;
        this.header = header;
        this.shortcutCard = shortcutCard;
        this.zoneName = zoneName;
        adapter.setItems(new ArrayList<ThreadItem>());
        updateHeader();
    }

    public void setEventListener(ViewComponent.OnEventListener listener) {
        this.listener = listener;
    }

    public List<DelegateAdapter.Adapter> getAdapter() {
        List<DelegateAdapter.Adapter> adapters = new ArrayList<>();
        if (header != null) {
            adapters.add(header.getAdapter());
        }
        if (shortcutCard != null) {
            adapters.add(shortcutCard.getAdapter());
        }
        adapters.add(adapter);
        return adapters;
    }

    @Override
    public void setPresenter(ListContract.Presenter<ThreadItem> presenter) {
    }

    @Override
    public void showLoading() {
    }

    @Override
    public void showList(List<ThreadItem> items) {
        adapter.setItems(items);
        updateHeader();
        fireEvent(0, items);
    }

    @Override
    public void showError(Throwable e) {
        new ActivityErrorReporter(activity).handleError(e);
        fireEvent(2, e);
    }

    private void updateHeader() {
        boolean empty = adapter.getItemCount() == 0;
        if (shortcutCard != null) {
            shortcutCard.setSectionEmpty(empty);
        }
        if (header != null) {
            header.setShown(!empty || (shortcutCard != null && shortcutCard.isShown()));
        }
    }

    private void fireEvent(int event, Object data) {
        if (listener != null) {
            listener.onEvent(event, this, data);
        }
    }

    private class PostsAdapter extends DataListAdapter<ThreadItem, UserPostsFragment.PostViewHolder> {

        @Override
        public LayoutHelper onCreateLayoutHelper() {
            return new LinearLayoutHelper();
        }

        @Override
        public UserPostsFragment.PostViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_user_post, parent, false);
            return new UserPostsFragment.PostViewHolder(view, zoneName);
        }

        @Override
        public void onBindViewHolder(UserPostsFragment.PostViewHolder holder, int position) {
            holder.bind(items.get(position));
        }
    }
}
