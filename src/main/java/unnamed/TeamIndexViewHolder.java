/*
 * Binds a team row with its icon, name, post count and join button from a GroupConfig, which pairs
 * team info with the user's membership settings. Tapping the row opens the team page. Tapping join
 * either opens an application dialog for teams that need review or sends an apply request at once
 * with empty text. Both paths go through presenter.loadThreads(teamId, text), which in
 * TeamListPresenter submits the join request. refreshJoinButton maps the membership type to one of
 * three button states.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.netease.bluebox.R;
import com.netease.bluebox.team.TeamIndex.TeamIndexActivity;

public class TeamIndexViewHolder extends RecyclerView.ViewHolder {

    SimpleDraweeView icon;
    TextView nameView;
    TextView threadNumView;
    TextView joinButton;

    /**
     * Written by bind; the click handlers read them at click time, not at construction.
     */
    ForumInfo team;
    MemberRights teamSetting;
    ThreadListContract.ThreadListPresenter presenter;

    public TeamIndexViewHolder(View itemView, final ThreadListContract.ThreadListPresenter presenter) {
        super(itemView);
        this.presenter = presenter;
        icon = (SimpleDraweeView) itemView.findViewById(R.id.icon);
        ImageHelper.tintImageView(icon);
        nameView = (TextView) itemView.findViewById(com.netease.bluebox.R.id.name);
        threadNumView = (TextView) itemView.findViewById(com.netease.bluebox.R.id.thread_num);
        joinButton = (TextView) itemView.findViewById(com.netease.bluebox.R.id.join_btn);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (team != null) {
                    // Casts the context to Activity, so the row must be inflated with an activity
                    // context.
                    TeamIndexActivity.start((Activity) v.getContext(), team.id);
                }
            }
        });
        joinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (team != null && teamSetting != null && presenter != null) {
                    // Only the not-joined type starts an action; pending and every other type
                    // leave the click without effect.
                    if (teamSetting.memberType == -2) { // 未加入小组
                        if (team.verified) { // 若加入小组需要审核
                            showApplyDialog(v.getContext());
                        } else { // 直接加入
                            // Teams without review are applied to with empty text.
                            presenter.loadThreads(team.id, "");
                        }
                    } else if (teamSetting.memberType == -1) { // 申请加入小组中
                    }
                }
            }
        });
    }

    public void bind(GroupConfig item) {
        // A null config returns early and leaves the previous team and setting bound.
        if (item == null)
            return;
        team = item.group;
        if (team != null) {
            ImageHelper.loadImageDefault(icon, team.avatar);
            nameView.setText(team.name);
            threadNumView.setText(team.postCount + "");
        }
        // refreshJoinButton reads teamSetting without a null check, so the config must carry a
        // setting.
        teamSetting = item.setting;
        refreshJoinButton();
    }

    public void refreshJoinButton() {
        Context context = joinButton.getContext();
        // Types -2 and -100 show the join label in light style, and -1 shows the pending label.
        // Any other value shows joined, including 0, which TeamListPresenter sets after a
        // successful apply.
        if (teamSetting.memberType == -2 || teamSetting.memberType == -100) {
            joinButton.setText("加入小组");
            joinButton.setTextColor(context.getResources().getColor(com.netease.bluebox.R.color.ColorTextLight));
            joinButton.setBackgroundDrawable(context.getResources().getDrawable(com.netease.bluebox.R.drawable.shape_follow_btn_bg_2));
        } else if (teamSetting.memberType == -1) {
            joinButton.setText("审核中");
            joinButton.setTextColor(context.getResources().getColor(com.netease.bluebox.R.color.ColorTextStrong));
            joinButton.setBackgroundDrawable(context.getResources().getDrawable(com.netease.bluebox.R.drawable.shape_follow_btn_bg_1));
        } else {
            joinButton.setText("已加入");
            joinButton.setTextColor(context.getResources().getColor(com.netease.bluebox.R.color.ColorTextStrong));
            joinButton.setBackgroundDrawable(context.getResources().getDrawable(com.netease.bluebox.R.drawable.shape_follow_btn_bg_1));
        }
    }

    /**
     * Builds a cancelable application dialog. The positive button submits the text, and both
     * buttons close the dialog.
     */
    private void showApplyDialog(Context context) {
        CommonDialog.Builder builder = new CommonDialog.Builder(context);
        View view = LayoutInflater.from(context).inflate(com.netease.bluebox.R.layout.dialog_apply, null);
        builder.setView(view);
        builder.setCancelable(true);
        final CommonDialog dialog = builder.create();
        final View positiveButton = view.findViewById(com.netease.bluebox.R.id.dialog_positive_btn);
        final View negativeButton = view.findViewById(com.netease.bluebox.R.id.dialog_negative_btn);
        final EditText applyInfo = (EditText) view.findViewById(com.netease.bluebox.R.id.apply_info);
        applyInfo.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The positive button is enabled only while the field has text; deleting every
                // character disables it.
                if (s.toString().isEmpty()) {
                    positiveButton.setEnabled(false);
                } else {
                    positiveButton.setEnabled(true);
                }
            }
        });
        // The text is set after the watcher is attached, so afterTextChanged runs and the positive
        // button starts enabled.
        applyInfo.setText("我想加入你们小组");
        TextView titleView = (TextView) view.findViewById(R.id.title);
        if (team != null) {
            titleView.setText("申请加入“" + team.name + "”小组");
        }
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both buttons share this listener. The dialog is dismissed either way, and only
                // the positive button submits the typed text.
                dialog.dismiss();
                if (v == positiveButton && presenter != null) {
                    presenter.loadThreads(team.id, applyInfo.getText().toString());
                }
            }
        };
        positiveButton.setOnClickListener(clickListener);
        negativeButton.setOnClickListener(clickListener);
        dialog.show();
    }
}
