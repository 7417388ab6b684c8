/*
 * Keeps the card's inputs in fields (score, avatar, nickname, hasData), and the single CardAdapter
 * rebinds from them on each change through notifyDataSetChanged. getItemCount lets the card exist
 * only while hasData is true and a score is set, which is why onBindViewHolder can read the score
 * without a null check. getAdapter returns the optional header followed by the card, for a vlayout
 * DelegateAdapter.
 */
package unnamed;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.android.vlayout.DelegateAdapter;
import com.alibaba.android.vlayout.LayoutHelper;
import com.alibaba.android.vlayout.layout.LinearLayoutHelper;
import com.netease.bluebox.R;
import com.netease.bluebox.score.bean.OverallGameScore;
import com.netease.bluebox.score.scorelist.UserScoreActivity;
import com.netease.bluebox.view.UserHeaderLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * The score section of a user: its header and one card with the user (avatar, nickname), their
 * role's name and overall score. Shown only while it has data. Events to the listener: 0 with the
 * score loaded (null: none), 3 with the score when the role name is long-pressed (to copy it).
 * With scoresInline false a tap on the card opens the role's score list. The user type is not shown.
 */
public class UserHeaderPresenter {

    private final ErrorReporter errorReporter;
    private final SectionHeader header;
    private final boolean scoresInline;
    private final CardAdapter adapter = new CardAdapter();
    /**
     * Read when the delegate adapter calls onCreateLayoutHelper. The default LinearLayoutHelper
     * applies if setCardStyle is never called.
     */
    private LayoutHelper cardStyle = new LinearLayoutHelper();
    private ViewComponent.OnEventListener listener;
    private OverallGameScore score;
    private String avatar;
    private String nickname;
    /**
     * Starts true, so a score alone is enough to show the card until setHasData(false) is called.
     */
    private boolean hasData = true;

    public UserHeaderPresenter(ErrorReporter errorReporter, SectionHeader header, boolean scoresInline) {
        this.errorReporter = errorReporter;
        this.header = header;
        this.scoresInline = scoresInline;
    }

    public void setEventListener(ViewComponent.OnEventListener listener) {
        this.listener = listener;
    }

    /**
     * The card's margins and padding; set before its adapters are added to the list.
     */
    public void setCardStyle(LinearLayoutHelper cardStyle) {
        this.cardStyle = cardStyle;
    }

    public void setHasData(boolean hasData) {
        this.hasData = hasData;
        if (header != null) {
            // The header follows hasData only, so it may show before any score arrives while the
            // card still has no item.
            header.setShown(hasData);
        }
        adapter.notifyDataSetChanged();
    }

    public void updateUser(String avatar, String nickname, int userType) {
        this.avatar = avatar;
        this.nickname = nickname;
        adapter.notifyDataSetChanged();
    }

    public void showScore(OverallGameScore score) {
        this.score = score;
        adapter.notifyDataSetChanged();
        // The event goes out after the adapter is told, even for a null score.
        fireEvent(0, score);
    }

    public void showError(Throwable throwable) {
        // Without a reporter, errors are dropped silently.
        if (errorReporter != null) {
            errorReporter.handleError(throwable);
        }
    }

    public List<DelegateAdapter.Adapter> getAdapter() {
        List<DelegateAdapter.Adapter> adapters = new ArrayList<>();
        if (header != null) {
            // Without a header, only the card adapter is returned.
            adapters.add(header.getAdapter());
        }
        adapters.add(adapter);
        return adapters;
    }

    private void fireEvent(int event, Object data) {
        if (listener != null) {
            listener.onEvent(event, this, data);
        }
    }

    private class CardAdapter extends DelegateAdapter.Adapter<RecyclerView.ViewHolder> {

        @Override
        public LayoutHelper onCreateLayoutHelper() {
            return cardStyle;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_score_card, parent, false);
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Captured at bind time, so the click and long-press handlers use the score this row
            // was bound with; a later showScore rebinds the row.
            final OverallGameScore shown = score;
            View view = holder.itemView;
            UserHeaderLayout headerLayout = (UserHeaderLayout) view.findViewById(R.id.headerLayout);
            headerLayout.setHeaderInfo(avatar, nickname, shown.roleName);
            ((TextView) view.findViewById(R.id.rating)).setText("Rating " + shown.getRating());
            ((TextView) view.findViewById(R.id.rank)).setText("排名 " + shown.getFormatedRank());
            ((TextView) view.findViewById(R.id.kd)).setText("K/D " + shown.getKD());
            ((TextView) view.findViewById(R.id.total_win)).setText("获胜 " + shown.totalWin);
            headerLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    fireEvent(3, shown);
                    return true;
                }
            });
            if (scoresInline) {
                // Clears a listener left from an earlier bind, since the holder may be reused.
                view.setOnClickListener(null);
            } else {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the score list for this role with the current avatar.
                        UserScoreActivity.start(v.getContext(), shown.roleId, shown.sid, shown.roleName, avatar, -1);
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            // Example: hasData true with a null score gives 0. setHasData(false) hides a loaded
            // score, and setting it back to true shows it again without a reload.
            return hasData && score != null ? 1 : 0;
        }
    }
}
