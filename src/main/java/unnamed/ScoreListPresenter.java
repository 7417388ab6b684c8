/*
 * Holds the header label found by bindView and the listener for failures; showScore writes the
 * role name and rating into the label, and does nothing before bindView or for a null score.
 */
package unnamed;

import android.view.View;
import android.widget.TextView;

import com.netease.bluebox.R;
import com.netease.bluebox.score.bean.OverallGameScore;

/**
 * Shows the role's overall score in the score screen's header label: role name and rating.
 * A failed load is reported to the listener as event 2.
 */
public class ScoreListPresenter {

    private final String roleId;
    private ViewComponent.OnEventListener listener;
    private TextView headLabel;

    public ScoreListPresenter(String roleId) {
        this.roleId = roleId;
    }

    public void setEventListener(ViewComponent.OnEventListener listener) {
        this.listener = listener;
    }

    public void bindView(View view) {
        headLabel = (TextView) view.findViewById(R.id.headlabel);
    }

    public void showScore(OverallGameScore score) {
        if (headLabel != null && score != null) {
            // Example: a role named X with a rating of 1500 shows "X Rating 1500".
            headLabel.setText(score.roleName + " Rating " + score.getRating());
        }
    }

    public void showError(Throwable throwable) {
        if (listener != null) {
            // Event 2 carries the role id and the throwable, the same failure event
            // ScoreDetailPresenter sends.
            listener.onEvent(2, roleId, throwable);
        }
    }
}
