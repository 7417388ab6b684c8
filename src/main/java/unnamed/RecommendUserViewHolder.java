/*
 * Draws one recommended-user row: avatar, nickname, level and a follow button. A click on the
 * button chooses follow or unfollow from the bound user's isFollow flag and hands the user id to
 * the presenter. refreshFollowButton either hides the button or draws one of three labelled
 * states. bind stores the user and redraws everything, while payload updates call
 * refreshFollowButton alone.
 */
package unnamed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.netease.bluebox.R;
import com.netease.bluebox.data.User;
import com.netease.bluebox.view.LevelView;

public class RecommendUserViewHolder extends RecyclerView.ViewHolder {

    SimpleDraweeView avatar;
    TextView nameView;
    LevelView levelView;
    TextView followButton;
    /**
     * The last user passed to bind. The follow click handler and refreshFollowButton read it at
     * the moment they run.
     */
    User user;
    UserRecommendContract.Presenter presenter;

    public RecommendUserViewHolder(View itemView, UserRecommendContract.Presenter presenter) {
        super(itemView);
        this.presenter = presenter;
        avatar = (SimpleDraweeView) itemView.findViewById(R.id.portrait);
        // The tint is applied once per holder, not on every bind.
        ImageHelper.tintImageView(avatar);
        nameView = (TextView) itemView.findViewById(R.id.name);
        levelView = (LevelView) itemView.findViewById(R.id.level);
        followButton = (TextView) itemView.findViewById(R.id.follow_btn);
        followButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (user != null) {
                    // Follows when not yet following, otherwise unfollows. The presenter then
                    // updates the flag and triggers the row redraw.
                    if (!user.isFollow) {
                        presenter.followUser(user.id);
                    } else {
                        presenter.unfollowUser(user.id);
                    }
                }
            }
        });
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (user != null) {
                }
            }
        });
    }

    public void bind(User user) {
        this.user = user;
        // With a null user, the name, level and avatar keep their previous content; only the
        // follow button is updated.
        if (user != null) {
            nameView.setText(user.nickname);
            levelView.setLevel(user.level, user.userType, false);
            ImageHelper.loadImageDefault(avatar, user.avatar);
        }
        refreshFollowButton();

    }

    public void refreshFollowButton() {
        // The button is INVISIBLE, so it keeps its layout space, when there is no user or the user
        // is the current account. Otherwise the label is picked first by isFollow and then by
        // isFriend.
        if (user == null) {
            followButton.setVisibility(View.INVISIBLE);
        } else {
            // Made visible first, so a recycled holder whose button was hidden shows it again
            // before the current-account check runs.
            followButton.setVisibility(View.VISIBLE);
            if (AccountManager.isCurrentUser(user)) {
                followButton.setVisibility(View.INVISIBLE);
            } else {
                Context context = followButton.getContext();
                if (!user.isFollow) {
                    followButton.setText("关注");
                    followButton.setTextColor(context.getResources().getColor(R.color.ColorTextLight));
                    followButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.shape_follow_btn_bg_2));
                } else {
                    // isFriend is consulted only when following, so a user with isFriend true but
                    // isFollow false still gets the plain follow label.
                    if (user.isFriend) {
                        followButton.setText("互相关注");
                        followButton.setTextColor(context.getResources().getColor(R.color.ColorTextStrong));
                        followButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.shape_follow_btn_bg_1));
                    } else {
                        followButton.setText("已关注");
                        followButton.setTextColor(context.getResources().getColor(R.color.ColorTextStrong));
                        followButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.shape_follow_btn_bg_1));
                    }
                }
            }
        }

    }
}
