/*
 * Keeps the battles loaded so far and exposes them as one vlayout delegate adapter whose rows are
 * inflated from a layout and filled by ScoreHolder. showScores replaces or extends the list,
 * redraws it and reports events to the listener, tagged with the role id. A loader reads
 * getScoreCount to find the next offset. Each row shows the given avatar and name, falling back to
 * the battle's role name when no name was given, and a tap starts SingleBattleActivity with the
 * battle, avatar and name as extras.
 */
package unnamed;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.android.vlayout.DelegateAdapter;
import com.alibaba.android.vlayout.LayoutHelper;
import com.alibaba.android.vlayout.layout.LinearLayoutHelper;
import com.netease.bluebox.R;
import com.netease.bluebox.score.bean.PerGameScore;
import com.netease.bluebox.score.singlebattle.BattleModeView;
import com.netease.bluebox.score.singlebattle.SingleBattleActivity;
import com.netease.bluebox.view.UserHeaderLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists one role's battles under the role's name and avatar; a row opens the battle. Events to
 * the listener: 0 loaded, 1 no more pages, 2 load failed, 101 nothing to show.
 */
public class ScoreDetailPresenter {

    private final String name;
    private final String avatar;
    private final String roleId;
    private final List<PerGameScore> scores = new ArrayList<PerGameScore>();
    private final ScoreAdapter adapter = new ScoreAdapter();
    private ViewComponent.OnEventListener listener;

    public ScoreDetailPresenter(String name, String avatar, String roleId, int uid) {
        this.name = name;
        this.avatar = avatar;
        this.roleId = roleId;
    }

    public void setEventListener(ViewComponent.OnEventListener listener) {
        this.listener = listener;
    }

    public DelegateAdapter.Adapter getAdapter() {
        return adapter;
    }

    /**
     * Used by ScoreDetailLoader as the offset of the next page.
     */
    public int getScoreCount() {
        return scores.size();
    }

    /**
     * Events follow the list change in this order: 0 always, then 1 when the server reports no
     * further pages, then 101 when the list is empty. One empty final page therefore fires all
     * three.
     */
    public void showScores(boolean reload, List<PerGameScore> data, boolean finished) {
        if (reload) {
            scores.clear();
        }
        // data must be non-null, since addAll is called on it directly.
        scores.addAll(data);
        adapter.notifyDataSetChanged();
        fireEvent(0, null);
        if (finished) {
            fireEvent(1, null);
        }
        if (scores.isEmpty()) {
            fireEvent(101, null);
        }
    }

    public void showError(Throwable throwable) {
        fireEvent(2, throwable);
    }

    /**
     * Dropped when no listener is set; every event passes the role id as its second argument.
     */
    private void fireEvent(int event, Object data) {
        if (listener != null) {
            listener.onEvent(event, roleId, data);
        }
    }

    private class ScoreAdapter extends DelegateAdapter.Adapter<ScoreHolder> {
        @Override
        public LayoutHelper onCreateLayoutHelper() {
            return new LinearLayoutHelper();
        }

        @Override
        public ScoreHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ScoreHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.follow_score_item, parent, false));
        }

        @Override
        public void onBindViewHolder(ScoreHolder holder, int position) {
            holder.bind(scores.get(position));
        }

        @Override
        public int getItemCount() {
            return scores.size();
        }
    }

    /**
     * The click listener is set once in the constructor and reads score at tap time; bind resets
     * score, so a recycled row opens the battle it currently shows.
     */
    private class ScoreHolder extends RecyclerView.ViewHolder {
        private final UserHeaderLayout headerLayout;
        private final BattleModeView modeView;
        private final TextView ratingText;
        private final TextView levelText;
        private final TextView timeText;
        private PerGameScore score;

        ScoreHolder(View itemView) {
            super(itemView);
            headerLayout = (UserHeaderLayout) itemView.findViewById(R.id.headerLayout);
            modeView = (BattleModeView) itemView.findViewById(R.id.mode_view);
            ratingText = (TextView) itemView.findViewById(R.id.rating);
            levelText = (TextView) itemView.findViewById(R.id.level);
            timeText = (TextView) itemView.findViewById(R.id.time);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(v.getContext(), SingleBattleActivity.class);
                    intent.putExtra("data", score);
                    intent.putExtra("avatar", avatar);
                    intent.putExtra("name", name);
                    v.getContext().startActivity(intent);
                }
            });
        }

        void bind(PerGameScore score) {
            this.score = score;
            // The display name is the given name, or the battle's role name when the given name is
            // null or empty; the battle's role name is also passed as the third argument.
            headerLayout.setHeaderInfo(avatar, TextUtils.isEmpty(name) ? score.roleName : name, score.roleName);
            modeView.setPeopleNumber(score.getPeopleNumber());
            // The rating is turned into text first, because TextView.setText with an int would
            // look it up as a resource id.
            ratingText.setText(String.valueOf(score.rating));
            levelText.setText(score.getLevel());
            timeText.setText(score.getFormattedTime());
        }
    }
}
