/*
 * Renders one group row: icon, name, intro, post and member counts, an open-type tag, and a join
 * button whose text and style follow group.setting. The constructor looks up the child views once.
 * It also installs click handlers that pass the row or the join button to the listener, together
 * with the group bound last. bind stores the item and fills the views. refreshJoinButton restyles
 * only the button and can be called on its own once a group is bound.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.netease.bluebox.R;

public class TeamVerticalViewHolder extends BaseViewHolder<GroupConfig> {
    /**
     * Callback for the row and its join button; both receive the clicked view and the group bound
     * at click time.
     */
    public interface GroupActionListener {
        void onItemClick(View view, GroupConfig group);
        void onJoinClick(View view, GroupConfig group);
    }

    private SimpleDraweeView iconView;
    private TextView nameView;
    private TextView descView;
    private TextView countView;
    private TextView joinButton;
    private TextView tagView;
    /**
     * Set by bind and read by the click handlers, so clicks report the most recent item, which may
     * be null.
     */
    GroupConfig group;
    GroupActionListener listener;

    public TeamVerticalViewHolder(View itemView, GroupActionListener listener) {
        super(itemView);
        this.listener = listener;
        iconView = (SimpleDraweeView)itemView.findViewById(R.id.icon);
        nameView = (TextView)itemView.findViewById(com.netease.bluebox.R.id.name_textView);
        descView = (TextView)itemView.findViewById(com.netease.bluebox.R.id.desc_textView);
        countView = (TextView)itemView.findViewById(com.netease.bluebox.R.id.count_textView);
        joinButton = (TextView)itemView.findViewById(com.netease.bluebox.R.id.join_btn);
        tagView = (TextView) itemView.findViewById(com.netease.bluebox.R.id.tag_textView);
        ImageHelper.tintImageView(iconView);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(TeamVerticalViewHolder.this.listener!=null) {
                    TeamVerticalViewHolder.this.listener.onItemClick(view,group);
                }
            }
        });
        joinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(TeamVerticalViewHolder.this.listener!=null) {
                    TeamVerticalViewHolder.this.listener.onJoinClick(view,group);
                }
            }
        });
    }

    @Override
    public void bind(GroupConfig item, Object ...args) {
        this.group = item;
        // A null item, or one without group info, leaves the earlier texts and button in place
        // even though group has already been replaced.
        if(group==null || group.group==null) return;
        ForumInfo team = group.group;
        ImageHelper.loadImage(iconView,team.avatar);
        nameView.setText(team.name);
        descView.setText(team.intro);
        // The post count comes first and the member count second, each passed through formatCount.
        String count = String.format("%s帖子 · %s成员",
                CommonUtils.formatCount(team.postCount),
                CommonUtils.formatCount(team.population));
        countView.setText(count);
        if(team.isOpenType()) {
            tagView.setVisibility(View.VISIBLE);
        } else {
            tagView.setVisibility(View.GONE);
        }
        refreshJoinButton();
    }

    public void refreshJoinButton() {
        Context context = joinButton.getContext();
        // group must be bound before this runs, because it is dereferenced without a null check.
        MemberRights setting = group.setting;
        // With no setting, the button keeps the text and style it had from an earlier bind.
        if(setting==null) return;
        // memberType -2 and -100 share the first style and -1 gets the second; every other value,
        // including 0 and positive numbers, falls to the last branch.
        if(setting.memberType==-2||
                setting.memberType==-100) {
            joinButton.setText("加入");
            joinButton.setTextColor(context.getResources().getColor(com.netease.bluebox.R.color.ColorTextLight));
            joinButton.setBackgroundDrawable(context.getResources().getDrawable(com.netease.bluebox.R.drawable.shape_follow_btn_bg_2));
        } else if(setting.memberType==-1) {
            joinButton.setText("审核中");
            joinButton.setTextColor(context.getResources().getColor(com.netease.bluebox.R.color.ColorTextStrong));
            joinButton.setBackgroundDrawable(context.getResources().getDrawable(com.netease.bluebox.R.drawable.shape_follow_btn_bg_1));
        } else {
            joinButton.setText("已加入");
            joinButton.setTextColor(context.getResources().getColor(com.netease.bluebox.R.color.ColorTextStrong));
            joinButton.setBackgroundDrawable(context.getResources().getDrawable(com.netease.bluebox.R.drawable.shape_follow_btn_bg_1));
        }
    }
}
