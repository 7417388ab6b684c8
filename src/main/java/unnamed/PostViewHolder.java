/*
 * Holds the views of one feed row and fills them from a FeedItem whose data is a ThreadItem. The
 * constructor looks up each child view once and wires two click handlers. Both handlers pass the
 * item from the latest bind and this holder to an ItemListener. bind fills the title, first image,
 * description, an attribution line and an optional rank and heat block. It then hands the life
 * text and comment counts to bindLife and bindCommentCount, which are public and can be called
 * alone to refresh just those parts.
 */
package unnamed;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.netease.bluebox.R;

import java.util.Date;

public class PostViewHolder extends RecyclerView.ViewHolder {
    public TextView titleView;
    public SimpleDraweeView imageView;
    public TextView contentView;

    public View userGroup;
    public SimpleDraweeView userPortrait;
    public TextView userInfo;
    public View lifeGroup;
    public TextView lifeView;
    public TextView digCountView;
    public View commentCountGroup;
    public TextView commentCountView;
    public View newCommentGroup;
    public TextView newCommentCountView;
    public View unlikeGroup;

    public View hotGroup;
    public TextView rankView;
    public TextView hotValueView;
    public View marginView;

    /**
     * Item from the latest bind call, read by both click handlers at click time. It becomes null
     * when bind is given null, and a recycled holder reports whatever was bound last.
     */
    private FeedItem item;
    private ItemListener listener;
    /**
     * Declared here as well as in the ViewHolder superclass; the constructor sets this one to the
     * same root view passed to super.
     */
    public View itemView;

    public PostViewHolder(View view, final ItemListener listener) {
        super(view);
        this.listener = listener;
        this.itemView = view;
        titleView = (TextView) view.findViewById(R.id.title);
        imageView = (SimpleDraweeView) view.findViewById(R.id.image);
        ImageHelper.tintImageView(imageView);
        contentView = (TextView) view.findViewById(com.netease.bluebox.R.id.content);
        userGroup = view.findViewById(com.netease.bluebox.R.id.user_group);
        userPortrait = (SimpleDraweeView) view.findViewById(com.netease.bluebox.R.id.user_portrait);
        ImageHelper.tintImageView(userPortrait);
        userInfo = (TextView) view.findViewById(com.netease.bluebox.R.id.user_info);
        lifeGroup = view.findViewById(com.netease.bluebox.R.id.life_group);
        lifeView = (TextView) view.findViewById(com.netease.bluebox.R.id.life);
        digCountView = (TextView) view.findViewById(com.netease.bluebox.R.id.dig_count);
        commentCountGroup = view.findViewById(com.netease.bluebox.R.id.comment_count_group);
        commentCountView = (TextView) view.findViewById(com.netease.bluebox.R.id.comment_count);
        newCommentGroup = view.findViewById(com.netease.bluebox.R.id.new_comment_group);
        newCommentCountView = (TextView) view.findViewById(com.netease.bluebox.R.id.new_comment_count);
        unlikeGroup = view.findViewById(com.netease.bluebox.R.id.unlike_group);
        hotGroup = view.findViewById(com.netease.bluebox.R.id.hot_group);
        rankView = (TextView) view.findViewById(com.netease.bluebox.R.id.rank);
        hotValueView = (TextView) view.findViewById(com.netease.bluebox.R.id.hot_value);
        marginView = view.findViewById(com.netease.bluebox.R.id.margin_view);
        unlikeGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onUnlikeClick(v, item, PostViewHolder.this);
                }
            }
        });
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(v, item, PostViewHolder.this);
            }
        });
    }

    public void bind(FeedItem item, int index) {
        this.item = item;
        // A null item or null data returns early and leaves every view showing the previous bind's
        // content; only the stored item changes.
        if (item == null) return;
        // The cast requires data to be a ThreadItem, otherwise a ClassCastException is thrown.
        ThreadItem threadItem = (ThreadItem) item.data;
        if (threadItem == null) return;
        titleView.setText(threadItem.title);

        // Only the first image is shown. Its url, width and height go through applyImagePreset
        // with the preset 9 before loading.
        if (!CommonUtils.isListEmpty(threadItem.images)) {
            imageView.setVisibility(View.VISIBLE);
            ImageHelper.loadImageDefault(imageView, ImageHelper.applyImagePreset(threadItem.images.get(0).getUrl(), 9,
                    threadItem.images.get(0).width, threadItem.images.get(0).height));
        } else {
            imageView.setVisibility(View.GONE);
        }

        if (CommonUtils.isEmpty(threadItem.description)) {
            contentView.setVisibility(View.GONE);
        } else {
            contentView.setVisibility(View.VISIBLE);
            contentView.setText(threadItem.description);
        }

        // Attribution takes the first branch that matches. Source 19 with a group shows the group
        // avatar and name. A source accepted by ThreadUtils.isKnownType with a user shows the
        // nickname plus the describeAction suffix. Otherwise a sender's avatar and name are shown,
        // and with none of these the line is hidden. Example: if isKnownType accepts 2 and the
        // nickname is u1, the text is "u1 评论了帖子".
        if (threadItem.source == 19 && item.group != null) {
            userGroup.setVisibility(View.VISIBLE);
            ImageHelper.loadImageDefault(userPortrait, item.group.avatar);
            userInfo.setText("来自" + item.group.name + "小组");
        } else if (ThreadUtils.isKnownType(threadItem.source) && item.user != null) {
            userGroup.setVisibility(View.VISIBLE);
            ImageHelper.loadImageDefault(userPortrait, item.user.avatar);
            userInfo.setText(item.user.nickname + describeAction(threadItem.source));
        } else if (item.sender != null){
            userGroup.setVisibility(View.VISIBLE);
            ImageHelper.loadImageDefault(userPortrait, item.sender.avatar);
            userInfo.setText("来自" + item.sender.name);
        } else {
            userGroup.setVisibility(View.GONE);
        }

        // A negative index hides the heat block and shows the spacer instead. Index 0 or above
        // shows the heat score, and only 1 to 5 add a rank label. So index 3 shows "NO.3", while 0
        // or 6 show the score with no rank.
        if (index < 0) {
            hotGroup.setVisibility(View.GONE);
            marginView.setVisibility(View.VISIBLE);
        } else {
            hotGroup.setVisibility(View.VISIBLE);
            marginView.setVisibility(View.GONE);
            if (index <= 5 && index >= 1) {
                rankView.setVisibility(View.VISIBLE);
                rankView.setText("NO." + index);
            } else {
                rankView.setVisibility(View.GONE);
            }
            hotValueView.setText("热度" + threadItem.score);
        }

        bindLife(item);
        // The count beside this view is browseCount, formatted by CommonUtils.formatCount.
        digCountView.setText(CommonUtils.formatCount(threadItem.browseCount));

        bindCommentCount(threadItem);
    }

    /**
     * Maps a source code to the suffix appended after the nickname. Codes 1 and 5, 2 and 7, 3 and
     * 8, and 9 and 14 share suffixes. Code 19 and any unlisted code give an empty string, so only
     * the nickname is shown.
     */
    private String describeAction(int source) {
        String status = "";
        switch (source) {
            case 1:
            case 5:
                status = " 发表了帖子";
                break;
            case 2:
            case 7:
                status = " 评论了帖子";
                break;
            case 3:
            case 8:
                status = " 续命了帖子";
                break;
            case 4:
                status = " 阅读了帖子";
                break;
            case 6:
                status = " 来自挖掘";
                break;
            case 9:
            case 14:
                status = " 支持了帖子";
                break;
            case 19:
                status = "";
                break;
            case 21:
                status = " 编辑推荐";
                break;
            default:
                break;
        }
        return status;
    }

    /**
     * Callbacks get the clicked view, the item from the latest bind (possibly null) and the holder
     * itself.
     */
    public interface ItemListener {
        void onItemClick(View view, FeedItem post, PostViewHolder viewHolder);
        void onUnlikeClick(View view, FeedItem post, PostViewHolder viewHolder);
    }

    /**
     * New comments take priority over the total. A positive incrementCount shows "+n评论", capped at
     * 99, and hides the total: 150 becomes "+99评论". Zero or negative shows the formatted
     * commentCount and hides the new-comment group.
     */
    public void bindCommentCount(ThreadItem threadItem) {
        if (threadItem.incrementCount > 0) {
            int count = threadItem.incrementCount > 99 ? 99 : threadItem.incrementCount;
            newCommentGroup.setVisibility(View.VISIBLE);
            newCommentCountView.setText("+" + count + "评论");
            commentCountGroup.setVisibility(View.GONE);
        }
        else {
            commentCountGroup.setVisibility(View.VISIBLE);
            commentCountView.setText(CommonUtils.formatCount(threadItem.commentCount));
            newCommentGroup.setVisibility(View.GONE);
        }
    }

    /**
     * Type 0 or 2 shows relative time from createdAt, which is in seconds and multiplied by 1000
     * for Date. Any other type shows remaining life from seconds when it is zero or more. A
     * negative seconds value on another type sets no text, so the previous text stays.
     */
    public void bindLife(FeedItem feedItem) {
        if (feedItem == null) return;
        ThreadItem item = (ThreadItem) feedItem.data;
        if (item == null) return;
        if (item.type == 2 || item.type == 0) {
            lifeView.setText(CommonUtils.formatRelativeTime(new Date(item.createdAt * 1000L)));
        } else if (item.seconds >= 0L) {
            lifeView.setText("剩余生命" + CommonUtils.formatDuration(item.seconds));
        }
    }
}
