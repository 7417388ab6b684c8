/*
 * A list module that shows a title row above a list of recommended teams, built on a virtual
 * layout manager with a delegate adapter. The constructor wires TeamListAdapter to a
 * TeamListPresenter, and that presenter's constructor registers itself on the adapter. Join
 * requests from rows therefore go through that presenter, and its results come back as single-item
 * refreshes. A separate recommend presenter feeds data through showList and is asked to reload by
 * the title's change button. setAllEnabled toggles the title's footer and the list rows together.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.netease.bluebox.R;
import com.netease.bluebox.team.TeamIndex.TeamIndexActivity;

import java.util.ArrayList;
import java.util.List;
import com.alibaba.android.vlayout.DelegateAdapter;
import com.alibaba.android.vlayout.LayoutHelper;
import com.alibaba.android.vlayout.VirtualLayoutManager;
import com.alibaba.android.vlayout.layout.LinearLayoutHelper;

public class TeamListFragment extends ViewComponent implements RecommendContract.RecommendView {

    /**
     * Null when built with the no-argument constructor. initViews overwrites it from the root
     * view's context, and the error reporters in showError and TeamListAdapter.showError use it.
     */
    private Activity activity;

    /**
     * Its constructor calls listAdapter.setPresenter(this), which gives the adapter the presenter
     * it uses for join requests.
     */
    private TeamListPresenter listPresenter;

    private TeamListAdapter listAdapter;

    private FooterAdapter titleAdapter;
    /**
     * The order gives the row order: the title adapter is added before the list adapter, so it
     * comes first in the DelegateAdapter.
     */
    protected List<DelegateAdapter.Adapter> adapters;
    /**
     * The outer presenter, set through setPresenter. Only the title's change button calls it.
     */
    private RecommendContract.RecommendPresenter presenter;

    public TeamListFragment(Activity activity) {
        this.activity = activity;
        titleAdapter = new TeamTitleAdapter();
        listAdapter = new TeamListAdapter();
        listPresenter = new TeamListPresenter(listAdapter, new TeamRepositoryImpl());
        adapters = new ArrayList<>();
        adapters.add(titleAdapter);
        adapters.add(listAdapter);
    }

    /**
     * As a module: the activity is the one the module's view is attached in.
     */
    public TeamListFragment() {
        this(null);
    }

    public List<DelegateAdapter.Adapter> getAdapters() {
        return adapters;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.module_recommend;
    }

    @Override
    protected void initViews(View view) {
        // Replaces any constructor value with the view's context cast to Activity.
        activity = (Activity) view.getContext();
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        VirtualLayoutManager layoutManager = new VirtualLayoutManager(activity);
        // The DelegateAdapter has to share the layout manager that is also set on the
        // RecyclerView.
        DelegateAdapter delegateAdapter = new DelegateAdapter(layoutManager);
        delegateAdapter.addAdapters(adapters);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(delegateAdapter);
    }

    @Override
    public void release() {
    }

    @Override
    public void showList(int moduleId, List items) {
        // moduleId is not used. The raw list goes to the list presenter, which stores it and
        // passes it to listAdapter.showThreads.
        listPresenter.refreshThreads(items);
    }

    @Override
    public void showError(Throwable e) {
        ActivityErrorReporter handler = new ActivityErrorReporter(activity);
        handler.handleError(e);
    }

    public void addListener(RecommendContract.RecommendPresenter listener) {
        this.presenter = listener;
    }

    /**
     * Enables or disables the title footer and the team rows together.
     */
    public void setAllEnabled(boolean enabled) {
        titleAdapter.setFooterEnabled(enabled);
        listAdapter.setEnabledState(enabled);
    }

    @Override
    public void setPresenter(RecommendContract.RecommendPresenter presenter) {
        addListener((RecommendContract.RecommendPresenter) presenter);
    }

    public class TeamTitleAdapter extends FooterAdapter {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup p, int viewType) {

            View view = LayoutInflater.from(p.getContext()).inflate(getFooterLayoutId(), p, false);
            view.findViewById(R.id.change).setOnClickListener(new View.OnClickListener() {
                // One timestamp per created title holder. It starts at 0, so the first click
                // always passes.
                long lastClickTime = 0;

                @Override
                public void onClick(View v) {
                    long currentTimeMillis = System.currentTimeMillis();
                    // A 3-second throttle. After a reload at time t, a click at t+2000 shows a
                    // toast and leaves the timestamp alone, while a click at t+3500 reloads and
                    // moves the timestamp forward.
                    if (currentTimeMillis - lastClickTime > 3000) {
                        lastClickTime = currentTimeMillis;
                        presenter.reload(false);
                    } else {
                        ToastUtils.show((Activity) v.getContext(), "点击太快啦，给我几秒钟找找新内容吧~");
                    }
                }
            });
            return new FooterAdapter.FooterViewHolder(view);
        }

        @Override
        public int getFooterLayoutId() {
            return R.layout.item_team_title;
        }
    }

    /**
     * Supplies the team rows and also acts as the ThreadListView that TeamListPresenter updates.
     */
    public class TeamListAdapter extends DelegateAdapter.Adapter implements ThreadListContract.ThreadListView {

        List<GroupConfig> teams;
        /**
         * A single LinearLayoutHelper, created lazily in onCreateLayoutHelper and returned on
         * every later call.
         */
        LayoutHelper footer;

        /**
         * When false, getItemCount reports zero but the teams list is kept.
         */
        boolean enabled = true;
        private ThreadListContract.ThreadListPresenter presenter;

        /**
         * One listener instance is shared by every row holder.
         */
        private TeamVerticalViewHolder.GroupActionListener itemListener = new TeamVerticalViewHolder.GroupActionListener() {
            @Override
            public void onJoinClick(View v, GroupConfig groupConfig) {
                if (groupConfig != null) {
                    ForumInfo team = groupConfig.group;
                    MemberRights teamSetting = groupConfig.setting;
                    if (team != null && teamSetting != null && presenter != null) {
                        // Same rule as TeamIndexViewHolder: only the not-joined type acts, and the
                        // team's verified flag decides between the dialog and applying directly.
                        if (teamSetting.memberType == -2) { // 未加入小组
                            if (team.verified) { // 若加入小组需要审核
                                showApplyDialog(v.getContext(), team);
                            } else { // 直接加入
                                presenter.loadThreads(team.id, "");
                            }
                        } else if (teamSetting.memberType == -1) { // 申请加入小组中
                        }
                    }
                }
            }

            @Override
            public void onItemClick(View v, GroupConfig groupConfig) {
                if (groupConfig != null && groupConfig.group != null) {
                    TeamIndexActivity.start((Activity) v.getContext(), groupConfig.group.id);
                }
            }
        };

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((TeamVerticalViewHolder) holder, position);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List payloads) {
            bindItemWithPayload((TeamVerticalViewHolder) holder, position, payloads);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemHolder(parent, viewType);
        }

        public TeamVerticalViewHolder createItemHolder(ViewGroup parent, int viewType) {
            View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recom_team_vertical, parent, false);
            return new TeamVerticalViewHolder(rootView, itemListener);
        }

        public void bindItem(TeamVerticalViewHolder view, int position) {
            view.bind(teams.get(position));
        }

        public void bindItemWithPayload(TeamVerticalViewHolder view, int position, List payloads) {
            // A non-empty payload comes from showThread and only redraws the join button;
            // otherwise the row is fully rebound.
            if (!CommonUtils.isListEmpty(payloads)) {
                view.refreshJoinButton();
            } else {
                bindItem(view, position);
            }
        }

        @Override
        public int getItemCount() {
            int count = teams == null ? 0 : teams.size();
            // For example, 5 teams with enabled false gives 0 rows, and with enabled true gives 5.
            return !enabled ? 0 : count;
        }

        @Override
        public LayoutHelper onCreateLayoutHelper() {
            if (footer == null) {
                footer = new LinearLayoutHelper();
            }
            return footer;
        }

        @Override
        public void showThreads(List<GroupConfig> teams) {
            // Stores the same list the presenter holds, so the presenter's in-place memberType
            // changes apply to these items.
            this.teams = teams;
            notifyDataSetChanged();
        }

        @Override
        public void showThread(GroupConfig team) {
            if (teams != null) {
                // The config passed in is the object findTeam took from this same list, so indexOf
                // finds its position.
                int index = teams.indexOf(team);
                if (index >= 0) {
                    notifyItemChanged(index, team);
                }
            }
        }

        @Override
        public void showError(int postId, Throwable t) {
            new ActivityErrorReporter(activity).handleError(t);
        }

        public void setItemPresenter(ThreadListContract.ThreadListPresenter presenter) {
            this.presenter = presenter;
        }

        void setEnabledState(boolean enabled) {
            // notifyDataSetChanged runs even when the state is unchanged.
            if (enabled != this.enabled) {
                this.enabled = enabled;
            }
            notifyDataSetChanged();
        }

        @Override
        public void setPresenter(ThreadListContract.ThreadListPresenter presenter) {
            setItemPresenter((ThreadListContract.ThreadListPresenter) presenter);
        }

        private void showApplyDialog(Context context, final ForumInfo team) {
            CommonDialog.Builder builder = new CommonDialog.Builder(context);
            View view = LayoutInflater.from(context).inflate(R.layout.dialog_apply, null);
            builder.setView(view);
            builder.setCancelable(true);
            final CommonDialog dialog = builder.create();
            final View positiveButton = view.findViewById(R.id.dialog_positive_btn);
            final View negativeButton = view.findViewById(R.id.dialog_negative_btn);
            final EditText applyInfo = (EditText) view.findViewById(R.id.apply_info);
            applyInfo.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (s.toString().isEmpty()) {
                        positiveButton.setEnabled(false);
                    } else {
                        positiveButton.setEnabled(true);
                    }
                }
            });
            // Set after the watcher is attached, so the positive button starts enabled.
            applyInfo.setText("我想加入你们小组");
            TextView titleView = (TextView) view.findViewById(R.id.title);
            if (team != null) {
                titleView.setText("申请加入“" + team.name + "”小组");
            }
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    if (v == positiveButton && presenter != null) {
                        // Submits for the team captured when the dialog was opened, with the text
                        // as typed.
                        presenter.loadThreads(team.id, applyInfo.getText().toString());
                    }
                }
            };
            positiveButton.setOnClickListener(clickListener);
            negativeButton.setOnClickListener(clickListener);
            dialog.show();
        }
    }
}
