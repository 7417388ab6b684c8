/*
 * Delegate adapter for the vlayout library that shows a flat list of CommentItem rows, each item's
 * type choosing one of nine view-holder layouts. Rows are replaced all at once through setItems
 * and bound by position. markLiked updates like state in place. The layout helper is a linear
 * helper with side margins, a card background and 12dp dividers, built lazily unless one is set
 * first.
 */
package unnamed;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.netease.bluebox.AppContext;
import com.netease.bluebox.R;
import com.netease.bluebox.domain.model.CommentInfo;

import java.util.ArrayList;
import java.util.List;
import com.alibaba.android.vlayout.DelegateAdapter;
import com.alibaba.android.vlayout.LayoutHelper;
import com.alibaba.android.vlayout.layout.LinearLayoutHelper;

public class CommentListAdapter extends DelegateAdapter.Adapter {

    /**
     * Row model. type is the view type, from 1 to 9. The group constructor derives the relation,
     * its title, the rights flags and the display mode through CommentUtils; the floor constructor
     * leaves those at their defaults.
     */
    public static class CommentItem {
        public int type;
        public int groupIndex;
        public int index = 0;
        public int extraId;
        public CommentInfo comment;
        public boolean expanded = false;
        public int floor = -1;
        public boolean needsRefresh = false;
        /**
         * -2 matches what getUserRelation returns when the comment or group is missing; 2 means
         * owner, 1 admin, 0 neither.
         */
        public int relation = -2;
        public String relationText = null;
        /**
         * Holds the group's rights flags, or CommentDefaults.flags without a group.
         */
        public int relationColor = CommentDefaults.flags;
        public int extraType = 1;
        public GroupInfo extraInfo;

        /**
         * For example, a comment whose uid is in group.owner gets relation 2, group.ownerTitle as
         * its text and group.rights as its flags.
         */
        public CommentItem(int type, int index, CommentInfo comment, int id, GroupInfo group) {
            this.type = type;
            this.index = index;
            this.comment = comment;
            this.extraId = id;
            this.extraInfo = group;
            relation = CommentUtils.getUserRelation(comment, group);
            relationText = CommentUtils.getExtraField(group, relation);
            relationColor = CommentUtils.getExtraFlags(group, relation, CommentDefaults.flags);
            if (group != null) this.extraType = group.displayMode;
        }

        public CommentItem(int type, int index, CommentInfo comment, int id, int floor) {
            this.type = type;
            this.index = index;
            this.comment = comment;
            this.extraId = id;
            this.floor = floor;
        }
    }

    protected List<CommentItem> items = new ArrayList<>();

    /**
     * Passed to each holder when it is created, so setting it later only reaches holders created
     * afterwards.
     */
    private CommentViewHolder.CommentItemListener listener;
    private LayoutHelper itemDecoration;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createCommentHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((CommentViewHolder) holder, position);
    }

    public void setListener(CommentViewHolder.CommentItemListener listener) {
        this.listener = listener;
    }

    /**
     * Maps each view type to a layout and holder class; a viewType outside 1–9 returns null.
     */
    public CommentViewHolder createCommentHolder(ViewGroup parent, int viewType) {
        CommentViewHolder holder = null;
        switch (viewType) {
            case 1: {
                View v = View.inflate(parent.getContext(), R.layout.widget_comment_title, null);
                holder = new SortHeaderViewHolder(v);
            }
            break;
            case 2: {
                View v = View.inflate(parent.getContext(), R.layout.widget_comment_comment_normal, null);
                holder = new TextCommentViewHolder(v);
            }
            break;
            case 3: {
                View v = View.inflate(parent.getContext(), R.layout.widget_comment_comment_rich, null);
                holder = new RichTextCommentViewHolder(v);
            }
            break;
            case 4: {
                View v = View.inflate(parent.getContext(), R.layout.widget_comment_reply, null);
                holder = new CommentContentViewHolder(v);
            }
            break;
            case 5: {
                View v = View.inflate(parent.getContext(), R.layout.widget_comment_reply_more, null);
                holder = new MoreRepliesViewHolder(v);
            }
            break;
            case 6: {
                View v = View.inflate(parent.getContext(), R.layout.widget_comment_detail_comment_rich, null);
                holder = new RichTextCommentViewHolder(v);
            }
            break;
            case 7: {
                View v = View.inflate(parent.getContext(), R.layout.widget_comment_detail_title, null);
                holder = new CommentSortHeaderViewHolder(v);
            }
            break;
            case 8: {
                View v = View.inflate(parent.getContext(), R.layout.widget_comment_detail_reply, null);
                holder = new ContentCommentViewHolder(v);
            }
            break;
            case 9: {
                View v = View.inflate(parent.getContext(), R.layout.widget_comment_detail_comment_normal, null);
                holder = new TextCommentViewHolder(v);
            }
            break;
        }
        if (holder != null) holder.setListener(listener);
        return holder;
    }

    public void bindViewHolder(CommentViewHolder holder, int position) {
        holder.bind(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).type;
    }

    /**
     * pos counts rows while walking the list. Each row whose comment id matches and is not yet
     * liked is marked liked, its count goes up by one, and it is flagged for refresh; matching
     * rows already liked are left unchanged.
     */
    public void markLiked(int commentId) {
        int pos = 0;
        for (CommentItem item : items) {
            if (item.comment == null || item.comment.id != commentId) {
                pos++;
                continue;
            }
            if (!item.comment.isLiked) {
                item.comment.isLiked = true;
                item.comment.likeCount++;
                item.needsRefresh = true;
                notifyItemChanged(pos);
                continue;
            }
            pos++;
        }
    }

    /**
     * Keeps the given list itself and redraws every row; isReset is not read.
     */
    public void setItems(List<CommentItem> newItems, boolean isReset) {
        items.size();
        items = newItems;
        notifyDataSetChanged();
    }

    /**
     * Returns the list in use, not a copy.
     */
    public List<CommentItem> getItems() {
        return items;
    }

    /**
     * Built once with 20dp left and right margins, the card background color and 12dp dividers,
     * then cached; setItemDecoration before the first call replaces it.
     */
    @Override
    public LayoutHelper onCreateLayoutHelper() {
        if(itemDecoration == null) {
            LinearLayoutHelper footer = new LinearLayoutHelper();
            footer.setMargin(CommonUtils.dpToPxDefault(20), 0, CommonUtils.dpToPxDefault(20), 0);
            footer.setBgColor(AppContext.getInstance().getResources().getColor(R.color.ColorBgCard));
            footer.setDividerHeight(CommonUtils.dpToPxDefault(12));
            itemDecoration = footer;
        }
        return itemDecoration;
    }

    public void setItemDecoration(LayoutHelper itemDecoration) {
        this.itemDecoration = itemDecoration;
    }
}
