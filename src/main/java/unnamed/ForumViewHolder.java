/*
 * Row holder for a joined-forum list entry. The constructor looks up the views once, styles the
 * count badge and installs a click handler; bind stores the forum and fills in the avatar, name,
 * intro, new-post badge and owner marker. A tap reports whichever forum was bound last.
 */
package unnamed;

import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.netease.bluebox.R;

public class ForumViewHolder extends BaseViewHolder<ForumInfo> {
    private ForumInfo forum;
    private OnForumClickListener listener;
    private SimpleDraweeView icon;
    private TextView name;
    private TextView desc;
    private TextView count;
    private ImageView ownerIcon;

    public ForumViewHolder(View itemView, OnForumClickListener listener) {
        super(itemView);
        this.listener = listener;

        icon = (SimpleDraweeView) itemView.findViewById(R.id.icon);
        ImageHelper.tintImageView(icon);
        name = (TextView) itemView.findViewById(com.netease.bluebox.R.id.name_textView);
        count = (TextView) itemView.findViewById(com.netease.bluebox.R.id.count_textView);
        desc = (TextView) itemView.findViewById(com.netease.bluebox.R.id.desc);

        // The count badge uses the tag rectangle drawable, recoloured with the mask colour, as its
        // background.
        GradientDrawable shape = (GradientDrawable) itemView.getResources()
                .getDrawable(com.netease.bluebox.R.drawable.shape_game_tag_rect);
        shape.setColor(itemView.getResources().getColor(com.netease.bluebox.R.color.color_mask));
        count.setBackgroundDrawable(shape);

        ownerIcon = (ImageView) itemView.findViewById(com.netease.bluebox.R.id.icon_owner);

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ForumViewHolder.this.listener != null) {
                    ForumViewHolder.this.listener.onItemClick(view, ForumViewHolder.this.forum);
                }
            }
        });
    }

    @Override
    public void bind(ForumInfo forum, Object...extras) {
        this.forum = forum;
        // A null forum is stored but leaves the views showing the previous row's content, while
        // taps then report null.
        if(this.forum != null) {
            icon.setImageURI(this.forum.avatar != null ? Uri.parse(this.forum.avatar) : null);
            name.setText(this.forum.name);
            desc.setText(this.forum.intro);

            // The badge reads like "3个新帖子" for three new posts; at zero it turns INVISIBLE, which
            // keeps its layout space.
            if(this.forum.newPostCount > 0) {
                count.setVisibility(View.VISIBLE);
                count.setText(this.forum.newPostCount + "个新帖子");
            } else {
                count.setVisibility(View.INVISIBLE);
            }

            // Member types 1 and 2, the same values MemberRights.isManager accepts, show the owner
            // icon; any other type removes it with GONE.
            if(this.forum.memberType == 1 || this.forum.memberType == 2) {
                ownerIcon.setVisibility(View.VISIBLE);
            } else {
                ownerIcon.setVisibility(View.GONE);
            }
        }
    }
}
