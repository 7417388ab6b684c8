/*
 * bindView looks up the screen's views once and keeps them. showBattle then writes one score into
 * them, and showError hands a failure to an ActivityErrorReporter built on the screen's activity.
 * A non-null rootView marks that binding has happened. The avatar URL and the player name come
 * from the constructor rather than from the score.
 */
package unnamed;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.netease.bluebox.R;
import com.netease.bluebox.score.bean.PerGameScore;
import com.netease.bluebox.view.TwoLineTextLayout;

/**
 * Fills the single battle screen (activity_bluebox_singlebattle) with one PerGameScore: the
 * player's avatar and name given by the opener, the role and server, time, level, rating and
 * combat stats.
 */
public class SingleBattlePresenter {

    private final String avatarUrl;
    private final String playerName;

    /**
     * Null until bindView; showBattle and showError check it and do nothing before then.
     */
    private View rootView;
    private SimpleDraweeView avatarView;
    private TextView nicknameView;
    private TextView serverNameView;
    private TextView timeView;
    private TextView totalNumView;
    private TextView levelView;
    private TextView ratingValueView;
    private TwoLineTextLayout killLayout;
    private TwoLineTextLayout damageLayout;

    public SingleBattlePresenter(String avatarUrl, String playerName) {
        this.avatarUrl = avatarUrl;
        this.playerName = playerName;
    }

    /**
     * Must run before showBattle or getPlayerNameLayout; the ids are looked up in the given view's
     * tree.
     */
    public void bindView(View view) {
        rootView = view;
        avatarView = (SimpleDraweeView) view.findViewById(R.id.avatar);
        nicknameView = (TextView) view.findViewById(R.id.nickname);
        serverNameView = (TextView) view.findViewById(R.id.server_name);
        timeView = (TextView) view.findViewById(R.id.time);
        totalNumView = (TextView) view.findViewById(R.id.total_num);
        levelView = (TextView) view.findViewById(R.id.level);
        ratingValueView = (TextView) view.findViewById(R.id.rating_value);
        killLayout = (TwoLineTextLayout) view.findViewById(R.id.kill);
        damageLayout = (TwoLineTextLayout) view.findViewById(R.id.damage);
    }

    /**
     * The layout holding the player's name; the screenshot shared from the screen ends above it.
     */
    public View getPlayerNameLayout() {
        // Reads nicknameView, so calling this before bindView throws.
        return (View) nicknameView.getParent();
    }

    public void showBattle(PerGameScore score) {
        // A null battle, or one shown before bindView, leaves the views as they are.
        if (score == null || rootView == null) {
            return;
        }
        // The avatar comes from the opener's URL, not from the score.
        ImageHelper.loadImageDefault(avatarView, avatarUrl);
        // The name given by the opener wins; without one the role name is shown.
        nicknameView.setText(CommonUtils.isEmpty(playerName) ? score.roleName : playerName);
        serverNameView.setText(score.serverName);
        timeView.setText(score.getFormattedTime());
        totalNumView.setText("/本场人数" + score.getPeopleNumber());
        levelView.setText(score.getLevel());
        // Numbers are turned into strings first, because TextView.setText given an int would take
        // it as a resource id.
        ratingValueView.setText(String.valueOf(score.rating));
        killLayout.setText(String.valueOf(score.kill), "击杀");
        damageLayout.setText(String.valueOf(score.damage), "伤害");
    }

    public void showError(Throwable e) {
        if (rootView != null) {
            // The root view's context must be an Activity, or the cast throws.
            new ActivityErrorReporter((Activity) rootView.getContext()).call(e);
        }
    }
}
