/*
 * Row holder for a hot-forum entry that shows the avatar, name, intro, post and member counts and
 * the forum's score. Views are looked up once in the constructor, and a tap passes the last bound
 * forum to the listener.
 */
package unnamed;

import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.netease.bluebox.R;

public class HotForumViewHolder extends BaseViewHolder<ForumInfo> {
    private SimpleDraweeView icon;
    private TextView name;
    private TextView desc;
    private TextView count;
    private View hotGroup;
    private TextView hotValue;
    OnForumClickListener listener;
    ForumInfo forum;

    public HotForumViewHolder(View itemView, OnForumClickListener listener) {
        super(itemView);
        this.listener = listener;

        icon = (SimpleDraweeView) itemView.findViewById(R.id.icon);
        name = (TextView) itemView.findViewById(com.netease.bluebox.R.id.name_textView);
        desc = (TextView) itemView.findViewById(com.netease.bluebox.R.id.desc_textView);
        count = (TextView) itemView.findViewById(com.netease.bluebox.R.id.count_textView);
        hotGroup = itemView.findViewById(com.netease.bluebox.R.id.hot_group);
        hotValue = (TextView) itemView.findViewById(com.netease.bluebox.R.id.hot_value);

        ImageHelper.tintImageView(icon);

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (HotForumViewHolder.this.listener != null) {
                    HotForumViewHolder.this.listener.onItemClick(view, HotForumViewHolder.this.forum);
                }
            }
        });
    }

    @Override
    public void bind(ForumInfo item, Object...extras) {
        // The forum passed in must not be null, since every following line reads its fields.
        forum = item;

        ImageHelper.loadImage(icon, forum.avatar);
        name.setText(forum.name);
        desc.setText(forum.intro);

        // Both counts go through CommonUtils.formatCount and are then joined as posts, a middle
        // dot, then members.
        String sCount = String.format("%s帖子 · %s成员", CommonUtils.formatCount(forum.postCount), CommonUtils.formatCount(forum.population));
        count.setText(sCount);

        // The score is shown bare, so 57 becomes "57" with no label.
        hotValue.setText("" + forum.score);
    }
}
