/*
 * A vlayout delegate adapter that lists posts related to a thread under a single label row, and
 * also acts as the DigView for a DigContract presenter. showDigs fills the list and redraws.
 * Tapping a post row asks the presenter to startDig, which comes back through showDigResult to
 * open the thread detail with the stored source tag. Position 0 is the label, and position n shows
 * post n−1.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.netease.bluebox.R;
import com.netease.bluebox.thread.ui.ThreadDetailActivity;

import java.util.List;
import com.alibaba.android.vlayout.DelegateAdapter;
import com.alibaba.android.vlayout.LayoutHelper;
import com.alibaba.android.vlayout.layout.LinearLayoutHelper;

public class RelatedPostsAdapter extends DelegateAdapter.Adapter implements DigContract.DigView {

    private static int TYPE_LABEL = 0;
    private static int TYPE_RELATED = 1;

    String label;
    /**
     * Added to both view-type codes; for example, a value of 3 makes the label type 3 and the post
     * type 4.
     */
    int headerCount = 0;
    List<ThreadItem> posts;
    Context context;
    String from;
    DigContract.DigPresenter presenter;

    @Override
    public void setPresenter(DigContract.DigPresenter p) {
        bindPresenter((DigContract.DigPresenter) p);
    }

    public RelatedPostsAdapter(Context ctx, String l, int c, String refer) {
        context = ctx;
        label = l;
        headerCount = c;
        from = refer;
    }

    /**
     * Built on first request and returned afterwards, so vlayout always gets the same helper with
     * a 12 dp divider.
     */
    LayoutHelper itemDecoration;

    @Override
    public LayoutHelper onCreateLayoutHelper() {
        if (itemDecoration == null) {
            itemDecoration = new LinearLayoutHelper();
            ((LinearLayoutHelper) itemDecoration).setDividerHeight(CommonUtils.dpToPxDefault(12));
        }
        return itemDecoration;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        if (viewType == (headerCount + TYPE_LABEL)) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_label, parent, false);
            holder = new LabelViewHolder(itemView);
        } else if (viewType == headerCount + TYPE_RELATED) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_related_post, parent, false);
            // Each holder copies the current presenter, so bind the presenter before the rows are
            // created.
            holder = new RelatedPostViewHolder(itemView, presenter);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof LabelViewHolder) {
            ((LabelViewHolder) holder).setLabel(label);
        } else if (holder instanceof RelatedPostViewHolder) {
            ((RelatedPostViewHolder) holder).bind(posts.get(position - 1));
            ((RelatedPostViewHolder) holder).setLastItem(position == getItemCount() - 1);
        }
    }

    @Override
    public int getItemCount() {
        // a label row above the posts, nothing at all when there are no posts
        int count = posts == null ? 0 : posts.size();
        // Returning 0 here also hides the label when there are no posts.
        if (count == 0) {
            return 0;
        }
        return count + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 is the label, and every later position is a post row.
        return position == 0 ? headerCount + TYPE_LABEL : headerCount + TYPE_RELATED;
    }

    public static class LabelViewHolder extends RecyclerView.ViewHolder {

        TextView titleText;

        public LabelViewHolder(View itemView) {
            super(itemView);
            titleText = (TextView) itemView.findViewById(R.id.title);
        }

        public void setLabel(String l) {
            titleText.setText(l);
        }
    }

    public static class RelatedPostViewHolder extends RecyclerView.ViewHolder {

        /**
         * Set by bind and read by the row's click handler.
         */
        ThreadItem post;
        DigContract.DigPresenter presenter;
        TextView titleText;
        View groupView;
        SimpleDraweeView portraitView;
        TextView infoText;
        TextView commentCountText;
        TextView digCountText;
        View dividerView;
        View dividerFullView;

        public RelatedPostViewHolder(View itemView, DigContract.DigPresenter d) {
            super(itemView);
            presenter = d;
            titleText = (TextView) itemView.findViewById(R.id.title);
            groupView = itemView.findViewById(R.id.user_group);
            portraitView = (SimpleDraweeView) itemView.findViewById(R.id.user_portrait);
            ImageHelper.tintImageView(portraitView);
            infoText = (TextView) itemView.findViewById(R.id.user_info);
            commentCountText = (TextView) itemView.findViewById(R.id.comment_count);
            digCountText = (TextView) itemView.findViewById(R.id.dig_count);
            dividerView = itemView.findViewById(R.id.divider);
            dividerFullView = itemView.findViewById(R.id.divider_full);
            groupView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (post != null && post.user != null) {

                    }
                }
            });
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (post != null) {
                        presenter.startDig(post.id);
                    }
                }
            });
        }

        public void setLastItem(boolean last) {
            // The two dividers are switched in opposite directions, so exactly one of them is
            // visible.
            dividerView.setVisibility(last ? View.GONE : View.VISIBLE);
            dividerFullView.setVisibility(last ? View.VISIBLE : View.GONE);
        }

        public void bind(ThreadItem p) {
            post = p;
            // A null post leaves the views showing what they held before, and taps then do
            // nothing.
            if (post == null) {
                return;
            }
            titleText.setText(post.title);
            titleText.setText(post.title);
            // The view count shown here is the post's browse count.
            digCountText.setText(CommonUtils.formatCount(post.browseCount));
            commentCountText.setText(CommonUtils.formatCount(post.commentCount));
            if (post.user != null) {
                groupView.setVisibility(View.VISIBLE);
                infoText.setText(post.user.nickname);
                ImageHelper.loadImageDefault(portraitView, post.user.avatar);
            } else {
                // INVISIBLE keeps the author block's space, so rows without a user keep the same
                // height.
                groupView.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void showDigs(List<ThreadItem> data) {
        posts = data;
        notifyDataSetChanged();
    }

    @Override
    public void showError(Throwable e) {

    }

    @Override
    public void showDigResult(int threadId) {
        // The stored context must be an Activity, and "from" is passed as the source tag.
        ThreadDetailActivity.start((Activity) context, threadId, from);
    }

    public void bindPresenter(DigContract.DigPresenter d) {
        presenter = d;
    }
}
