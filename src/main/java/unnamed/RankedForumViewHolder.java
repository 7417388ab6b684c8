/*
 * Row holder for a ranked forum list. Like the hot-forum row, it shows the avatar, name, intro,
 * post and member counts and score, and it adds a rank badge for the top three positions. The
 * caller passes the row position as the first extra to bind, and a tap reports the last bound
 * forum.
 */
package unnamed;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.netease.bluebox.R;

public class RankedForumViewHolder extends BaseViewHolder<ForumInfo> {
    /**
     * Badge drawables indexed by zero-based position; the array's length decides how many rows get
     * a rank.
     */
    public static int[] rankIcons = {
            R.drawable.icon_108x90_rank01,
            R.drawable.icon_108x90_rank02,
            R.drawable.icon_108x90_rank03
    };
    private SimpleDraweeView icon;
    private TextView name;
    private TextView desc;
    private TextView count;
    private View hotGroup;
    private TextView hotValue;
    public TextView rankText;
    private ImageView rankTag;

    OnForumClickListener listener;
    ForumInfo forum;

    public RankedForumViewHolder(View itemView, OnForumClickListener listener) {
        super(itemView);
        this.listener = listener;

        icon = (SimpleDraweeView) itemView.findViewById(R.id.icon);
        name = (TextView) itemView.findViewById(R.id.name_textView);
        desc = (TextView) itemView.findViewById(R.id.desc_textView);
        count = (TextView) itemView.findViewById(R.id.count_textView);
        hotGroup = itemView.findViewById(R.id.hot_group);
        hotValue = (TextView) itemView.findViewById(R.id.hot_value);

        rankText = (TextView) itemView.findViewById(R.id.rank);
        rankTag = (ImageView) itemView.findViewById(R.id.rank_tag);

        ImageHelper.tintImageView(icon);
        ImageHelper.tintImageView(rankTag);

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (RankedForumViewHolder.this.listener != null) {
                    RankedForumViewHolder.this.listener.onItemClick(view, RankedForumViewHolder.this.forum);
                }
            }
        });
    }

    @Override
    public void bind(ForumInfo item, Object...extras) {
        // The forum must not be null, because its fields are read right away.
        forum = item;

        ImageHelper.loadImage(icon, forum.avatar);
        name.setText(forum.name);
        desc.setText(forum.intro);

        String sCount = String.format("%s帖子 · %s成员", CommonUtils.formatCount(forum.postCount), CommonUtils.formatCount(forum.population));
        count.setText(sCount);

        // A score of 57 is shown as "热度57".
        hotValue.setText("热度" + forum.score);

        // Without a position extra, the rank views keep whatever the holder showed before, which a
        // recycled holder may carry over from another row.
        if(extras != null && extras.length > 0) {
            // The extra must be an Integer; position 0 gives the first icon and "NO.1", and
            // position 2 gives "NO.3".
            int position = (Integer) extras[0];
            // Only positions 0 to 2 get a rank icon and text. Lower rows have both cleared.
            if(position < rankIcons.length) {
                rankTag.setImageResource(rankIcons[position]);
                rankText.setText("NO." + (position + 1));
            } else {
                rankTag.setImageDrawable(null);
                rankText.setText("");
            }
        }
    }
}
