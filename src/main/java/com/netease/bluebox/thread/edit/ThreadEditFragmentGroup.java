/*
 * Lets the user pick the group a new thread is posted to, from a three-column grid of joined
 * groups that may be followed by recommended ones. The presenter feeds data in through showTeams
 * (all groups) and appendTeams (pages of joined groups). Each call rebuilds the flat rows list of
 * title, team and hint items, which the adapter, the span lookup and the spacing decoration all
 * read. Tapping a team stores its id in selectedId, updates the publish button and redraws the
 * grid. setTeamListPresenter must run before onCreateView, and the adapter exists only after
 * onCreateView.
 */
package com.netease.bluebox.thread.edit;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.facebook.drawee.view.SimpleDraweeView;
import com.netease.bluebox.R;
import com.netease.bluebox.view.XRecyclerView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import unnamed.BasePresenter;
import unnamed.CommonUtils;
import unnamed.ForumInfo;
import unnamed.ImageHelper;
import unnamed.Logger;
import unnamed.MessageCallback;
import unnamed.TeamListContract;

public class ThreadEditFragmentGroup extends ThreadEditFragmentBase implements TeamListContract.TeamListView {


    @Bind(R.id.grouplist)
    XRecyclerView mGroupList;
    private GroupAdapter adapter;
    private List<ForumInfo> allGroups = null;
    /**
     * -1 means nothing is selected; updatePublishButton enables publishing only for ids above 0.
     */
    private int selectedId = -1;

    private List<ForumInfo> recommendedGroups = new ArrayList<>();

    /**
     * Joined groups keyed by id. A repeated id across pages overwrites its entry in place, so the
     * group appears once and keeps the position where it was first added. joinedGroups is rebuilt
     * from these values.
     */
    private Map<Integer, ForumInfo> joinedById = new LinkedHashMap<>();
    private List<ForumInfo> joinedGroups = new ArrayList<>();
    private boolean showRecommend = false;


    @Override
    public void setPresenter(TeamListContract.TeamListPresenter presenter) {
        setTeamListPresenter((TeamListContract.TeamListPresenter) presenter);
    }

    @Override
    public boolean selectGroup(boolean single) {
        if (listener != null) {
            // The flag passed on is true when the selected id is not a joined group, which covers
            // a recommended pick and also the initial -1.
            listener.onGroupSelected(selectedId, !joinedById.containsKey(selectedId));
        }
        return true;
    }


    @Override
    public void updatePublishButton() {
        boolean enable = selectedId > 0;
        if (listener != null) {
            listener.setPublishButton("发表", enable);
        }
    }

    @Override
    public MessageCallback getErrorHandler() {
        return host;
    }

    @Override
    public void showTeams(List<ForumInfo> teams) {
        this.allGroups = teams;
        refreshRows();
    }

    @Override
    public void appendTeams(List<ForumInfo> teams, boolean byMe, boolean showRecommend) {
        // When byMe is true, the map is emptied first so this page replaces earlier ones;
        // otherwise the page is merged into them.
        if (byMe) {
            joinedById.clear();
        }
        for (ForumInfo f : teams) {
            joinedById.put(f.id, f);
        }
        joinedGroups.clear();
        joinedGroups.addAll(joinedById.values());

        this.showRecommend = showRecommend;
        refreshRows();
    }

    @Override
    public void setNoMore(boolean noMore) {
        // The list is null before onCreateView binds it, and the call is skipped then.
        if (mGroupList != null) {
            mGroupList.finishLoading();
            // Turns off bottom loading once the presenter reports there are no more pages.
            mGroupList.setBottomRefreshable(!noMore);
        }
    }

    @Override
    public String getPageName() {
        return null;
    }

    class GroupAdapter extends RecyclerView.Adapter<GroupViewHolder> {


        @Override
        public GroupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            GroupViewHolder holder = null;
            // View types come from GroupItem.getViewType: 0 section title, 1 team cell, 2 hint
            // row.
            switch (viewType) {
                case 0:
                    View viewTitle = View.inflate(parent.getContext(), R.layout.item_group_title, null);
                    holder = new TitleViewHolder(viewTitle);
                    break;

                case 1:
                    View view = View.inflate(parent.getContext(), R.layout.item_group_team, null);
                    holder = new TeamViewHolder(view);
                    break;
                case 2:
                    View viewExtra = View.inflate(parent.getContext(), R.layout.item_group_extra, null);
                    holder = new ExtraViewHolder(viewExtra);
                    break;
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(GroupViewHolder holder, int position) {
            holder.bind(rows.get(position));
        }


        @Override
        public int getItemViewType(int position) {
            return rows.get(position).getViewType();
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }
    }

    class TitleViewHolder extends GroupViewHolder {
        private TextView titleView;

        TitleViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.textView);
        }

        @Override
        public void bind(final GroupItem item) {
            if (!TextUtils.isEmpty(item.title)) {
                titleView.setText(item.title);
            }
        }
    }

    class ExtraViewHolder extends GroupViewHolder {
        private TextView textView;

        ExtraViewHolder(View itemView) {
            super(itemView);
            textView = (TextView) itemView.findViewById(R.id.textView);
        }

        @Override
        public void bind(final GroupItem item) {
            if (!TextUtils.isEmpty(item.hint)) {
                textView.setText(item.hint);
            }
        }
    }

    class TeamViewHolder extends GroupViewHolder {
        private SimpleDraweeView icon;
        private TextView nameView;
        private View mask;
        private View selectView;

        TeamViewHolder(final View itemView) {
            super(itemView);
            icon = (SimpleDraweeView) itemView.findViewById(R.id.icon);
            nameView = (TextView) itemView.findViewById(R.id.name_textView);
            mask = itemView.findViewById(R.id.mask);
            selectView = itemView.findViewById(R.id.select);

            // Sizes the selection mask to the item's measured size once. The listener removes
            // itself and returns false to cancel this frame, so the next draw uses the new size.
            ViewTreeObserver vto = itemView.getViewTreeObserver();
            vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

                @Override
                public boolean onPreDraw() {
                    mask.getLayoutParams().width = itemView.getMeasuredWidth();
                    mask.getLayoutParams().height = itemView.getMeasuredHeight();
                    mask.requestLayout();
                    itemView.getViewTreeObserver().removeOnPreDrawListener(this);
                    return false;
                }
            });
        }

        @Override
        public void bind(final GroupItem item) {
            ImageHelper.loadImageDefault(icon, item.group.avatar);
            nameView.setText(item.group.name);

            // The listener is replaced on every bind so it always refers to the item currently
            // shown in this recycled holder.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setSelectedId(item.group.id);
                }
            });
            // Only the cell whose id equals selectedId shows the mask and the check view; every
            // other cell hides both.
            if (selectedId == item.group.id) {
                Logger.debug("w="+mask.getLayoutParams().width);
                mask.setVisibility(View.VISIBLE);
                selectView.setVisibility(View.VISIBLE);
            } else {
                mask.setVisibility(View.GONE);
                selectView.setVisibility(View.GONE);
            }
        }
    }

    class GroupItem {
        ForumInfo group;
        String title;
        String hint;
        /**
         * Index within its own section, not within rows; the spacing decoration derives the grid
         * column from it. Stays -1 for title and hint rows.
         */
        int position = -1;
        boolean recommended;

        GroupItem(String title, String hint) {
            this.title = title;
            this.hint = hint;
        }

        GroupItem(ForumInfo group, boolean recommended, int position) {
            this.group = group;
            this.recommended = recommended;
            this.position = position;
        }


        int getSpanSize() {
            // A team cell takes one of the three spans. Title and hint rows take all three, so
            // each section starts on a new grid line.
            return group != null ? 1 : 3;
        }

        int getViewType() {
            // 1 when the item has a group, else 0 when it has a title, else 2 for the hint-only
            // row.
            return group != null ? 1 : title != null ? 0 : 2;
        }
    }

    abstract class GroupViewHolder extends RecyclerView.ViewHolder {

        GroupViewHolder(View itemView) {
            super(itemView);
        }

        public abstract void bind(GroupItem team);
    }

    class SpaceItemDecoration extends RecyclerView.ItemDecoration {

        private int spacing;
        private int topSpacing;


        public SpaceItemDecoration(int space) {
            this.spacing = space;
            this.topSpacing = space;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);

            int position = parent.getChildAdapterPosition(view);

            int viewType = parent.getAdapter().getItemViewType(position);

            if (position < rows.size()) {
                GroupItem item = rows.get(position);
                if (viewType == 1) {
                    int newPosition = item.position;
                    // spread the spacing over the three columns of the grid
                    int column = newPosition % 3;

                    // Each column gets 4/3 of spacing in total, so the cells stay equal width.
                    // With spacing 36 px, column 0 gets 36+12, column 1 gets 24+24 and column 2
                    // gets 12+36.
                    if (column == 0) {
                        outRect.left = spacing;
                        outRect.right = spacing / 3;
                    } else if (column == 1) {
                        outRect.left = spacing * 2 / 3;
                        outRect.right = spacing * 2 / 3;
                    } else {
                        outRect.left = spacing / 3;
                        outRect.right = spacing;
                    }
                    // Only cells from a section's second row onward get top spacing; positions 0
                    // to 2 sit right under the section title.
                    if (newPosition >= 3) {
                        outRect.top = topSpacing;
                    }
                }
            }
        }
    }

    private MessageCallback host;
    private List<GroupItem> rows = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_thread_group, container, false);
        ButterKnife.bind(this, view);

        // Three columns; the span lookup reads rows, so rows must match what the adapter reports.
        GridLayoutManager glm = new GridLayoutManager(getActivity(), 3);
        glm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return rows.get(position).getSpanSize();
            }
        });
        mGroupList.setLayoutManager(glm);
        mGroupList.addItemDecoration(new SpaceItemDecoration(CommonUtils.dpToPxDefault(12)));


        adapter = new GroupAdapter();
        mGroupList.setAdapter(adapter);
        mGroupList.setOnBottomRefreshListener(new XRecyclerView.OnBottomRefreshListener() {
            @Override
            public void onBottomRefresh() {
                if (presenter != null) {
                    // false asks the presenter for the next page rather than a reload.
                    presenter.loadTeams(false);
                }
            }
        });
        // Called without a null check, so setTeamListPresenter must already have run.
        presenter.start();
        return view;
    }

    TeamListContract.TeamListPresenter presenter;

    public void setTeamListPresenter(TeamListContract.TeamListPresenter presenter) {
        this.presenter = presenter;
    }


    /**
     * Stores the host and listener, then sends the hint and the publish state, which is disabled
     * while selectedId is still -1.
     */
    public void initialize(MessageCallback host, Callback listener) {
        this.host = host;
        setListener(listener);
        showGroupHint();
        updatePublishButton();
    }

    @Override
    public void showGroupHint() {
        if (listener != null) {
            listener.showHint("选择发帖的小组");
        }
    }

    private void rebuildRows() {
        // Worked example: joined {1,2} and all {1,2,3} with showRecommend give the rows: title,
        // team 1 (index 0), team 2 (index 1), title, team 3 (index 0), hint. Recommended groups
        // are those in allGroups whose id is not joined. With no joined groups, the recommended
        // section comes first.
        rows.clear();
        if (!CommonUtils.isListEmpty(joinedGroups)) {
            rows.add(new GroupItem("我的小组", null));
            int index = 0;
            for (ForumInfo f : joinedGroups) {
                rows.add(new GroupItem(f, false, index++));
            }
        }

        if (showRecommend && !CommonUtils.isListEmpty(allGroups)) {
            recommendedGroups.clear();
            for (ForumInfo g : allGroups) {
                if (!joinedById.containsKey(g.id)) {
                    recommendedGroups.add(g);
                }
            }
            if (!CommonUtils.isListEmpty(recommendedGroups)) {
                rows.add(new GroupItem("推荐小组", null));

                int index = 0;
                for (ForumInfo f : recommendedGroups) {
                    rows.add(new GroupItem(f, true, index++));
                }
                rows.add(new GroupItem(null, "若选择推荐小组，则会自动加入该小组哦~"));
            }
        }
    }


    private void refreshRows() {
        rebuildRows();
        // Requires the adapter, so this must not run before onCreateView.
        adapter.notifyDataSetChanged();
    }

    private void setSelectedId(int selectedId) {
        this.selectedId = selectedId;
        updatePublishButton();
        // A full refresh rebinds both the old and the new selected cells so the highlight moves.
        adapter.notifyDataSetChanged();
    }
}
