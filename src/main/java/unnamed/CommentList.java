/*
 * Feeds a ListSection with comments and draws them with the user comment list's own adapter. That
 * adapter is handed this section's list once, and setItems refills the same list in place. A thin
 * vlayout adapter forwards holder creation and binding to it, adding a line limit and an item
 * click.
 */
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
 * A comment section (ListSection): the comment rows are the user comment list's rows.
 */
public class CommentList extends ListSection<CommentInfo> {

    private final CommentsConfig config;
    private final ItemActionListener<CommentInfo> itemListener;
    private final List<CommentInfo> comments = new ArrayList<>();
    /**
     * Used only to create and bind holders; it never becomes the section's adapter itself.
     */
    private final UserCommentListFragment.CommentAdapter rows = new UserCommentListFragment.CommentAdapter();
    private final RowsAdapter adapter = new RowsAdapter();

    public CommentList(ErrorReporter errorReporter, CommentsConfig config, SectionHeader header,
                       ShortcutCard shortcutCard, ItemActionListener<CommentInfo> itemListener) {
        super(errorReporter, header, shortcutCard);
        this.config = config;
        this.itemListener = itemListener;
        // The same list object is shared, so later changes made through setItems reach these rows
        // without calling setComments again.
        rows.setComments(comments);
        updateHeader();
    }

    @Override
    protected DelegateAdapter.Adapter rows() {
        return adapter;
    }

    @Override
    protected void setItems(List<CommentInfo> items) {
        // Cleared and refilled rather than replaced, so the instance stays shared with rows.
        comments.clear();
        comments.addAll(items);
        adapter.notifyDataSetChanged();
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
            // bindComment fills the row first; the line limit is set after it, so config.maxLines
            // is the value that stays.
            rows.bindComment((UserCommentListFragment.CommentViewHolder) holder, position);
            ((TextView) holder.itemView.findViewById(R.id.user_comment_content)).setMaxLines(config.maxLines);
            final CommentInfo comment = comments.get(position);
            // Each bind sets a fresh listener that captures this position's comment, so a recycled
            // holder reports the comment it now shows.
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
