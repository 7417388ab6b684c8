/*
 * Shows users in the search list, both the keyword-less default list and keyword results. Tapping
 * a row puts the chosen User object under the "user" extra as an OK result and leaves the screen,
 * so User has to be a type that Intent.putExtra accepts. Pages are merged into users, with seenIds
 * skipping ids already present.
 */
package com.netease.bluebox.fragment;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.drawee.view.SimpleDraweeView;
import com.netease.bluebox.R;
import com.netease.bluebox.data.SearchResult;
import com.netease.bluebox.data.User;
import com.netease.bluebox.view.KzTextView;
import com.netease.bluebox.view.LevelView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import unnamed.ImageHelper;

public class InnerSearchUserFragment extends InnerSearchBaseFragment {

    private UserAdapter adapter;
    /**
     * Ids already in users, cleared together with that list, so a user returned on two pages
     * appears once.
     */
    private Set<Integer> seenIds = new HashSet<>();
    private List<User> users = new ArrayList<>();

    @Override
    public String getPageName() {
        return "XGameCommentFragment";
    }

    @Override
    protected int getSearchType() {
        return 2;
    }

    @Override
    protected void clearResults() {
        users.clear();
        seenIds.clear();
        // adapter is only notified if createAdapter has already built it.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void showResult(SearchResult result) {
        // Appends users whose id is new, in response order. For example, with 7 and 8 listed, a
        // page of 8 and 9 adds only 9. It then refreshes the list and reports emptiness to
        // updateBlankState.
        for (User user : result.users) {
            if (!seenIds.contains(user.id)) {
                users.add(user);
                seenIds.add(user.id);
            }
        }
        adapter.notifyDataSetChanged();
        updateBlankState(users.isEmpty());
    }

    @Override
    protected RecyclerView.Adapter createAdapter() {
        // Returns the cached adapter so the list notified by showResult is the one the
        // RecyclerView shows.
        if (adapter == null) {
            adapter = new UserAdapter();
        }
        return adapter;
    }

    class UserAdapter extends RecyclerView.Adapter {

        private UserAdapter() {}

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindUser((UserViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createUserViewHolder(parent, viewType);
        }

        @Override
        public int getItemCount() {
            return users.size();
        }

        public UserViewHolder createUserViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(getContext())
                    .inflate(R.layout.item_inner_search_user, parent, false);
            return new UserViewHolder(itemView);
        }

        public void bindUser(UserViewHolder holder, int position) {
            final User user = users.get(position);
            // Records which user this recycled holder currently displays.
            holder.userId = user.id;

            holder.nameView.setText(user.nickname);
            holder.levelView.setLevel(user.level, user.userType, false);
            ImageHelper.loadImageDefault(holder.portrait, user.avatar);

            // The User captured for this position is the one returned, even after the holder is
            // later rebound to another row, because each bind installs a new listener.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent data = new Intent();
                    data.putExtra("user", user);
                    getActivity().setResult(Activity.RESULT_OK, data);
                    getActivity().onBackPressed();
                }
            });
         }

    }

    /**
     * Row views are looked up once per inflated item, and the portrait gets its tint when it is
     * created.
     */
    class UserViewHolder extends RecyclerView.ViewHolder {

        int userId;
        SimpleDraweeView portrait;
        KzTextView nameView;
        LevelView levelView;

        private UserViewHolder(View itemView) {
            super(itemView);
            portrait = (SimpleDraweeView) itemView.findViewById(R.id.portrait);
            ImageHelper.tintImageView(portrait);
            nameView = (KzTextView) itemView.findViewById(R.id.name);
            levelView = (LevelView) itemView.findViewById(R.id.level);
        }

    }

}
