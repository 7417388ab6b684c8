package unnamed;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.android.vlayout.DelegateAdapter;
import com.alibaba.android.vlayout.LayoutHelper;
import com.alibaba.android.vlayout.layout.LinearLayoutHelper;
import com.netease.bluebox.R;
import com.netease.bluebox.domain.model.CommentInfo;
import com.netease.bluebox.usercomments.UserCommentListFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * A comment section: its header, an optional shortcut card and the comment rows (the user comment
 * list's rows). The header shows only while there is something under it. Events to the listener:
 * 0 when a load ends with the comments, 2 when it fails.
 */
public class CommentList implements ListContract.View2<CommentInfo> {

    private final ErrorReporter errorReporter;
    private final CommentsConfig config;
    private final SectionHeader header;
    private final ShortcutCard shortcutCard;
    private final ItemActionListener<CommentInfo> itemListener;
    private final List<CommentInfo> comments = new ArrayList<>();
    private final UserCommentListFragment.CommentAdapter rows = new UserCommentListFragment.CommentAdapter();
    private final RowsAdapter adapter = new RowsAdapter();
    private ViewComponent.OnEventListener listener;

    public CommentList(ErrorReporter errorReporter, CommentsConfig config, SectionHeader header,
                       ShortcutCard shortcutCard, ItemActionListener<CommentInfo> itemListener) {
        this.errorReporter = errorReporter;
        this.config = config;
        this.header = header;
        this.shortcutCard = shortcutCard;
        this.itemListener = itemListener;
        rows.setComments(comments);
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
    public void setPresenter(ListContract.Presenter<CommentInfo> presenter) {
    }

    @Override
    public void showLoading() {
    }

    @Override
    public void showList(List<CommentInfo> items) {
        comments.clear();
        comments.addAll(items);
        adapter.notifyDataSetChanged();
        updateHeader();
        fireEvent(0, items);
    }

    @Override
    public void showError(Throwable e) {
        if (errorReporter != null) {
            errorReporter.handleError(e);
        }
        fireEvent(2, e);
    }

    private void updateHeader() {
        if (shortcutCard != null) {
            shortcutCard.setSectionEmpty(comments.isEmpty());
        }
        if (header != null) {
            header.setShown(!comments.isEmpty() || (shortcutCard != null && shortcutCard.isShown()));
        }
    }

    private void fireEvent(int event, Object data) {
        if (listener != null) {
            listener.onEvent(event, this, data);
        }
    }

    private class RowsAdapter extends DelegateAdapter.Adapter<RecyclerView.ViewHolder> {

        @Override
        public LayoutHelper onCreateLayoutHelper() {
            return new LinearLayoutHelper();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return rows.createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            rows.bindComment((UserCommentListFragment.CommentViewHolder) holder, position);
            ((TextView) holder.itemView.findViewById(R.id.user_comment_content)).setMaxLines(config.maxLines);
            final CommentInfo comment = comments.get(position);
            if (itemListener != null) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        itemListener.onItemAction(v, comment);
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            return comments.size();
        }
    }
}
