/*
 * Shows teams in the search list. Each page from the base class is merged into teams, with seenIds
 * skipping ids already listed. Each row binds avatar, name, intro and a post count that is
 * shortened from one thousand upward.
 */
package com.netease.bluebox.fragment;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.netease.bluebox.R;
import com.netease.bluebox.data.SearchResult;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import unnamed.ForumInfo;
import unnamed.ImageHelper;

public class InnerSearchTeamFragment extends InnerSearchBaseFragment {

    private TeamAdapter adapter;
    /**
     * Ids already in teams, cleared together with it in clearResults, so that a team returned on
     * two pages shows once.
     */
    private Set<Integer> seenIds = new HashSet<>();
    private List<ForumInfo> teams = new ArrayList<>();

    @Override
    public String getPageName() {
        return getClass().getSimpleName();
    }

    @Override
    protected int getSearchType() {
        return 5;
    }

    @Override
    protected void clearResults() {
        seenIds.clear();
        teams.clear();
        // adapter is created lazily by createAdapter, hence the null check before notifying.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void showResult(SearchResult result) {
        // Adds each team whose id is new, in response order, then notifies the adapter and reports
        // emptiness to updateBlankState.
        for (ForumInfo team : result.teams) {
            if (!seenIds.contains(team.id)) {
                seenIds.add(team.id);
                teams.add(team);
            }
        }
        adapter.notifyDataSetChanged();
        updateBlankState(teams.isEmpty());
    }

    @Override
    protected RecyclerView.Adapter createAdapter() {
        // Caches the adapter so every call returns the same instance the RecyclerView holds and
        // that showResult notifies.
        if (adapter == null) {
            adapter = new TeamAdapter();
        }
        return adapter;
    }

    class TeamAdapter extends RecyclerView.Adapter {

        private TeamAdapter() {}

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindTeam((TeamViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createTeamViewHolder(parent, viewType);
        }

        @Override
        public int getItemCount() {
            return teams.size();
        }

        public TeamViewHolder createTeamViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(getContext())
                    .inflate(R.layout.item_search_team, parent, false);
            return new TeamViewHolder(itemView);
        }

        public void bindTeam(TeamViewHolder holder, int position) {
            final ForumInfo team = teams.get(position);
            // Uri.parse does not accept null, so a missing avatar is passed to the icon as a null
            // Uri instead of being parsed.
            holder.icon.setImageURI(team.avatar != null ? Uri.parse(team.avatar) : null);
            holder.nameView.setText(team.name);
            holder.descView.setText(team.intro);
            // counts from 1000 on are shown as "Nk" or "N.Mk"
            String countText;
            // Example: 12345 gives high 12 and low (12345 - 12000) / 100 = 3, shown as 12.3k. 5020
            // gives low 0, shown as 5k. Any remainder below 100 is cut off, not rounded, and 999
            // stays "999".
            if (team.postCount < 1000) {
                countText = String.valueOf(team.postCount);
            } else {
                int high = team.postCount / 1000;
                int low = (team.postCount - high * 1000) / 100;
                if (low == 0) {
                    countText = String.format(Locale.getDefault(), "%dk", high);
                } else {
                    countText = String.format(Locale.getDefault(), "%d.%dk", high, low);
                }
            }
            holder.countView.setText(countText);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }

    }

    /**
     * Holds the four row views, which are looked up once when the row is inflated.
     */
    class TeamViewHolder extends RecyclerView.ViewHolder {

        private SimpleDraweeView icon;
        private TextView nameView;
        private TextView descView;
        private TextView countView;

        private TeamViewHolder(View itemView) {
            super(itemView);
            icon = (SimpleDraweeView) itemView.findViewById(R.id.icon);
            nameView = (TextView) itemView.findViewById(R.id.name_textView);
            descView = (TextView) itemView.findViewById(R.id.desc_textView);
            countView = (TextView) itemView.findViewById(R.id.count_textView);
            ImageHelper.tintImageView(icon);
        }
    }

}
