/*
 * Renders one player's row in a battle result: avatar, role name, damage, kill count, a grade
 * badge and, for team rows, a follow button. The row is filled from either a TeamBattleInfo or a
 * PerGameScore. Every constructor inflates the same layout into this frame and caches the child
 * views. After that, a bind method can be called any number of times to repaint the row in place.
 * Both bind methods map the grade string to a badge drawable and make the whole row open
 * UserScoreActivity for that player. Only the team variant drives the follow button, and only the
 * per-game variant passes a server name.
 */
package com.netease.bluebox.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.netease.bluebox.R;
import com.netease.bluebox.score.bean.PerGameScore;
import com.netease.bluebox.score.bean.TeamBattleInfo;
import com.netease.bluebox.score.scorelist.UserScoreActivity;

import unnamed.ImageHelper;

public class SingleBattleSubItemView extends FrameLayout {
    private SimpleDraweeView avatarView;
    private TextView roleNameView, damageView, killCountView;
    private ImageView badgeView;
    private FollowView followView;

    public SingleBattleSubItemView(Context context) {
        super(context);
        initViews(context);
    }

    public SingleBattleSubItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);

    }

    public SingleBattleSubItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    /**
     * Inflating with this view as the attached parent means the ids below are found among this
     * view's own children. This must run before any bind call, or the cached fields stay null.
     */
    private void initViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.single_battle_sub_item, this);
        avatarView = (SimpleDraweeView) findViewById(R.id.avatar);
        roleNameView = (TextView) findViewById(R.id.textView1);
        damageView = (TextView) findViewById(R.id.damage);
        killCountView = (TextView) findViewById(R.id.kill_count);
        badgeView = (ImageView) findViewById(R.id.badge);
        followView = (FollowView) findViewById(R.id.follow_btn);
        ImageHelper.tintImageView(avatarView);
    }

    /**
     * A null info changes nothing, so whatever an earlier bind set, including its click listener,
     * stays in place.
     */
    public void bindTeamBattleInfo(final TeamBattleInfo info){
        if (info != null){
            ImageHelper.loadImage(avatarView, info.avatar);
            roleNameView.setText(info.roleName);
            damageView.setText(String.valueOf(info.damage));
            killCountView.setText(String.valueOf(info.kill));
            // A switch on a String calls equals on it, so getGradeString must not return null
            // here. Any grade outside SSS, S, A, B, C and D, for example "SS", falls to the
            // default and shows the D badge.
            switch (info.getGradeString()){
                case "SSS":
                    badgeView.setImageResource(R.drawable.icon_114_badge_sss);
                    break;
                case "S":
                    badgeView.setImageResource(R.drawable.icon_114_badge_s);
                    break;
                case "A":
                    badgeView.setImageResource(R.drawable.icon_114_badge_a);
                    break;
                case "B":
                    badgeView.setImageResource(R.drawable.icon_114_badge_b);
                    break;
                case "C":
                    badgeView.setImageResource(R.drawable.icon_114_badge_c);
                    break;
                case "D":
                    badgeView.setImageResource(R.drawable.icon_114_badge_d);
                    break;
                default:
                    badgeView.setImageResource(R.drawable.icon_114_badge_d);
                    break;
            }
            // This method never changes the follow button's visibility itself; the button only
            // receives the status, uid and roleId.
            followView.bindState(info.status, info.uid, info.roleId);
            // The anonymous listener captures info, so a click opens the score page for the player
            // bound last, with a null server name.
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    UserScoreActivity.start(getContext(), info.roleId, info.sid, null, info.avatar, info.uid);
                }
            });
        }
    }

    public void bindPerGameScore(final PerGameScore score){
        if (score != null){
            ImageHelper.loadImage(avatarView, score.avatar);
            roleNameView.setText(score.roleName);
            damageView.setText(String.valueOf(score.damage));
            killCountView.setText(String.valueOf(score.kill));
            switch (score.getGradeString()){
                case "SSS":
                    badgeView.setImageResource(R.drawable.icon_114_badge_sss);
                    break;
                case "S":
                    badgeView.setImageResource(R.drawable.icon_114_badge_s);
                    break;
                case "A":
                    badgeView.setImageResource(R.drawable.icon_114_badge_a);
                    break;
                case "B":
                    badgeView.setImageResource(R.drawable.icon_114_badge_b);
                    break;
                case "C":
                    badgeView.setImageResource(R.drawable.icon_114_badge_c);
                    break;
                case "D":
                    badgeView.setImageResource(R.drawable.icon_114_badge_d);
                    break;
                default:
                    badgeView.setImageResource(R.drawable.icon_114_badge_d);
                    break;
            }
            // Per-game rows hide the follow button instead of binding it.
            followView.setVisibility(GONE);
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Unlike the team row, this passes the score's serverName through to the score
                    // page.
                    UserScoreActivity.start(getContext(), score.roleId, score.sid, score.serverName, score.avatar, score.uid);
                }
            });
        }
    }
}
