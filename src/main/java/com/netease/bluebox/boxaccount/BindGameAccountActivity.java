/*
 * Lets the user search game roles by nickname or ID, then either bind the selected role to their
 * account or open its score page, depending on the integer "type" extra. onCreate finds the views
 * and setupViews wires the listeners. A search from the title bar or a history row goes through
 * searchRoles. That method shows loading, records history when type is not 1, queries the API on
 * the IO scheduler and hands results to RoleAdapter on the main thread. RoleAdapter keeps one
 * selected index that the bind button reads. bindRole posts that role and reacts to retCode, and
 * the search keywords are shared with HistoryAdapter and persisted through SearchHistoryStore.
 */
package com.netease.bluebox.boxaccount;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.netease.bluebox.AppContext;
import com.netease.bluebox.R;
import com.netease.bluebox.activity.BaseActivity;
import com.netease.bluebox.activity.WebActivity;
import com.netease.bluebox.api.ApiService;
import com.netease.bluebox.score.scorelist.UserScoreActivity;
import com.netease.bluebox.view.KzBlankView;
import com.netease.bluebox.view.KzTextView;
import com.netease.bluebox.view.KzTintableImageView;
import com.netease.bluebox.view.LoadingView;
import com.netease.bluebox.view.SearchBannerView;
import com.netease.bluebox.view.XRecyclerView;
import com.netease.bluebox.api.Request;
import com.netease.ypw.android.business.data.dto.ResponseList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import unnamed.ActivityErrorReporter;
import unnamed.BindRoleResult;
import unnamed.DialogHelper;
import unnamed.GameRole;
import unnamed.SearchHistoryStore;
import unnamed.ErrorView;
import unnamed.WeakViewErrorReporter;
import unnamed.ToastUtils;

public class BindGameAccountActivity extends BaseActivity {

    @Override
    protected String getPageName() {
        return "BindGameAccount";
    }

    /**
     * Request code passed to WebActivity.startWeb for the verification page; onActivityResult
     * finishes this activity when a result with this code comes back.
     */
    private static final int REQ_BIND = 1;
    /**
     * Mode read from the intent, defaulting to 1. 1 binds a role, hides history and confirms
     * before exit; 3 opens the score page. Any other value still shows history, but the bind
     * button gets no click listener.
     */
    private int type;

    /**
     * Built once when the class loads, from the server name; the verification case in bindRole
     * appends role_id and sid query parameters to it.
     */
    private static final String bindWebUrl = AppContext.getInstance().getServerName() + "/chook/bbox/bbox.html#/friend-certify";

    private SearchBannerView titleBar;
    private TextView bindButton; // 绑定账号按钮

    private View resultLayout;

    private XRecyclerView recyclerView;
    private RoleAdapter roleAdapter;

    private KzBlankView blankView;
    private LoadingView loadingView;
    private View emptyLayout; // 未查询到角色信息

    private View historyLayout;
    private View clearHistoryWrapper;
    private ListView historyList;

    private ArrayList<String> searchHistory;
    private HistoryAdapter historyAdapter;

    /**
     * Keyword of the last non-empty title-bar search, used by the retry callback. Searches started
     * from a history row do not update it.
     */
    private String lastKeyword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        type = getIntent().getIntExtra("type", 1);
        setContentView(R.layout.activity_switch_binding);

        titleBar = (SearchBannerView) findViewById(R.id.titlebar);
        historyLayout = findViewById(R.id.history_layout);
        historyList = (ListView) findViewById(R.id.history);
        clearHistoryWrapper = findViewById(R.id.clear_history_wrapper);

        recyclerView = (XRecyclerView) findViewById(R.id.recyclerview);

        resultLayout = findViewById(R.id.layout1);

        bindButton = (TextView) findViewById(R.id.bind_btn);

        blankView = (KzBlankView) findViewById(R.id.blank);
        emptyLayout = findViewById(R.id.blank_layout);

        loadingView = (LoadingView) findViewById(R.id.loading);

        setupViews();
    }

    private void setupViews() {
        titleBar.setSearchHint("请输入游戏内角色昵称或ID");
        titleBar.setSearchText("");
        blankView.setText("未查询到对应的角色信息");

        resultLayout.setVisibility(View.GONE);
        loadingView.setVisibility(View.GONE);
        emptyLayout.setVisibility(View.GONE);

        // A clickable view consumes touches, so taps on the empty-result layout are not passed to
        // views beneath it.
        emptyLayout.setFocusable(true);
        emptyLayout.setClickable(true);

        // Retry reruns the last title-bar search if there is one; otherwise it just hides the
        // loading view.
        loadingView.setFullOpaque();
        loadingView.setOnLoadListener(new ErrorView.LoadingCallback() {
            @Override
            public void onRetry() {
                if (!TextUtils.isEmpty(lastKeyword)) {
                    loadingView.showLoadingWithMessage("");
                    searchRoles(lastKeyword);
                } else {
                    loadingView.hide();
                }
            }
        });

        titleBar.setSearchListener(new SearchBannerView.SearchListener() {
            @Override
            public void onBack() {
                onBackPressed();
            }

            @Override
            public void onTextChanged(String s) {

            }

            @Override
            public void onSearch(String s) {
                // Empty submissions are ignored, so lastKeyword always holds a non-empty keyword
                // once set.
                if (!s.isEmpty()) {
                    lastKeyword = s;
                    searchRoles(s);
                }
            }
        });

        if (type == 1) {
            bindButton.setText("绑定该账号");
            bindButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The role is null when no results have been loaded yet; the click then does
                    // nothing.
                    GameRole role = roleAdapter.getSelectedRole();
                    String roleId = role == null ? null : role.roleId;
                    if (roleId != null) {
                        bindRole(roleId, role.sid);
                    }
                }
            });
        } else if (type == 3) {
            bindButton.setText("查看");
            bindButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The intent is built on every click but launched only when a role is
                    // selected, passing its role_id and sid.
                    GameRole role = roleAdapter.getSelectedRole();
                    Intent intent = new Intent(BindGameAccountActivity.this, UserScoreActivity.class);
                    if (role != null) {
                        intent.putExtra("role_id", role.roleId);
                        intent.putExtra("sid", role.sid);
                        startActivity(intent);
                    }
                }
            });
        }

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        roleAdapter = new RoleAdapter();
        recyclerView.setAdapter(roleAdapter);
        // Results come from one query with no paging, so loading more at the bottom is turned off.
        recyclerView.setBottomRefreshable(false);

        searchHistory = new ArrayList<>();
        // In bind mode historyAdapter is never created. This is why searchRoles skips
        // addSearchHistory when type is 1, since that method calls historyAdapter.
        if (type == 1) {
            historyLayout.setVisibility(View.GONE);
        } else {
            // Reads the keywords saved by addSearchHistory under the same key and separator; null
            // means nothing has been stored.
            String[] history = SearchHistoryStore.loadArray("bind_history", "bind_split");
            if (history != null) {
                searchHistory.addAll(Arrays.asList(history));
            }
            clearHistoryWrapper.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing empties memory, the list view and the stored entry together; it is
                    // skipped when already empty.
                    if (!searchHistory.isEmpty()) {
                        searchHistory.clear();
                        historyAdapter.notifyDataSetChanged();
                        SearchHistoryStore.remove("bind_history");
                    }
                }
            });

            historyAdapter = new HistoryAdapter();
            historyList.setAdapter(historyAdapter);
        }
    }

    /**
     * Moves the keyword to the front, keeps at most five entries and persists the list. Example:
     * with [a, b, c] and keyword b, b is removed, giving [a, c], then reinserted at the front as
     * [b, a, c]. If b were already first, nothing changes and nothing is saved.
     */
    private void addSearchHistory(String oldKeyword) {
        String newKeyword = oldKeyword;
        if (!searchHistory.isEmpty()) {
            if (searchHistory.get(0).equals(newKeyword)) {
                return;
            } else {
                for (String key : searchHistory) {
                    if (key.equals(newKeyword)) {
                        // Breaking right after the removal stops the for-each loop before it
                        // touches the changed list, which would otherwise throw
                        // ConcurrentModificationException.
                        searchHistory.remove(newKeyword);
                        break;
                    }
                }
            }
        }
        searchHistory.add(0, newKeyword);
        // Trims from index 5 onward. Since one item is added per call, this drops at most the
        // former fifth entry.
        while (searchHistory.size() > 5) {
            searchHistory.remove(5);
        }
        SearchHistoryStore.saveList("bind_history", searchHistory, "bind_split");
        historyAdapter.notifyDataSetChanged();
    }

    /**
     * Shows the result area with a full loading overlay before the request, so stale empty-state
     * text is hidden while waiting.
     */
    private void searchRoles(String keyword) {
        resultLayout.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.VISIBLE);
        emptyLayout.setVisibility(View.GONE);

        // History is hidden by the first search and nothing in this class shows it again.
        historyLayout.setVisibility(View.GONE);

        loadingView.showLoadingWithMessage("");

        if (type != 1) {
            addSearchHistory(keyword);
        }

        // The network call runs on the IO scheduler and the callback on the main thread, so the
        // view updates in handleRoles are made on the UI thread.
        ApiService.getInstance().api.queryGameRoles(keyword)
                .subscribeOn(Schedulers.io()).unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<ResponseList<GameRole>>() {
                    @Override
                    public void call(ResponseList<GameRole> list) {
                        handleRoles(list);
                    }

                    void handleRoles(ResponseList<GameRole> list) {
                        loadingView.hide();
                        // An empty result only shows the empty layout; the adapter is not updated
                        // in that case.
                        if (list.data.isEmpty()) {
                            emptyLayout.setVisibility(View.VISIBLE);
                        } else {
                            // setRoles resets the selection to the first role, so the bind or view
                            // button works without an explicit tap.
                            roleAdapter.setRoles(list.data);
                        }
                    }
                }, new WeakViewErrorReporter(loadingView));
    }

    private void bindRole(final String roleId, final String sid) {
        Request request = new Request();
        request.addProperties("role_id", roleId);
        request.addProperties("sid", sid);
        ApiService.getInstance().api.bindGameRole(request)
                .subscribeOn(Schedulers.io()).unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<BindRoleResult>() {
                    @Override
                    public void call(BindRoleResult result) {
                        handleBindResult(result);
                    }

                    void handleBindResult(BindRoleResult result) {
                        if (result != null) {
                            // Only the listed retCode values are handled; any other code leaves
                            // the screen as it is with no message.
                            switch (result.retCode) {
                                case 0:
                                    BindGameAccountActivity.this.finish();
                                    break;

                                case 1:
                                case 1001:
                                case 1002:
                                    ToastUtils.show(BindGameAccountActivity.this, result.mMessage);
                                    break;

                                case 1003: // 需要好友认证
                                    // roleId is URI-encoded before being put in the query; sid is
                                    // appended as given.
                                    String url = bindWebUrl + "?role_id=" + Uri.encode(roleId) + "&sid=" + sid;
                                    WebActivity.startWeb(BindGameAccountActivity.this,
                                            REQ_BIND, url, false, "好友认证");
                                    break;
                            }
                        } else {
                            ToastUtils.show(BindGameAccountActivity.this, "绑定账号失败，请重新绑定。");
                        }
                    }
                }, new ActivityErrorReporter(this));
    }

    @Override
    protected void onActivityResult(int requestCode, int resp, Intent data) {
        super.onActivityResult(requestCode, resp, data);
        switch (requestCode) {
            case REQ_BIND:
                finish();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // In bind mode, leaving asks for confirmation with a two-button dialog; the cancel button
        // has no listener.
        if (type == 1) {
            DialogHelper.showTwoButtonDialog(BindGameAccountActivity.this, "尚未绑定成功，是否确认退出？",
                    "确认退出", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Calls the superclass directly, because calling this override again
                            // would show the dialog a second time instead of leaving.
                            BindGameAccountActivity.super.onBackPressed();
                        }
                    }, "取消", null, true);
        } else {
            super.onBackPressed();
        }
    }

    class RoleAdapter extends RecyclerView.Adapter {
        private ArrayList<GameRole> roles = new ArrayList<>();
        /**
         * Index into roles of the checked row. It is reset to 0 by setRoles, so the first role is
         * preselected.
         */
        private int selectedIndex;

        private RoleAdapter() {

        }

        private void setRoles(List<GameRole> roles) {
            this.roles.clear();
            this.roles.addAll(roles);
            this.selectedIndex = 0;
            notifyDataSetChanged();
        }

        private GameRole getSelectedRole() {
            // The bounds check returns null for an empty list, which both button handlers test
            // for.
            return selectedIndex < roles.size() ? roles.get(selectedIndex) : null;
        }

        public RoleViewHolder createRoleViewHolder(ViewGroup container, int position) {
            View roleView = LayoutInflater.from(container.getContext()).inflate(R.layout.bind_game_role_item, container, false);
            RoleViewHolder roleHolder = new RoleViewHolder(roleView);
            return roleHolder;
        }

        public void bindRoleItem(final RoleViewHolder holder, int position) {
            GameRole role = roles.get(position);
            holder.nameText.setText(role.getDisplayName());

            holder.infoText.setText(role.infoHead + "/" + role.infoTail);
            holder.subtitleText.setText(role.subtitle);
            // Each rebind sets the check state from selectedIndex, so recycled rows never keep a
            // stale check.
            holder.checkIcon.setSelected(position == this.selectedIndex);
            // The position is stored as the row's tag and read back in the click listener, which
            // uses the value from the latest bind.
            holder.itemView.setTag(Integer.valueOf(position));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = (Integer) view.getTag();
                    // Checks the tapped row directly and asks the adapter to rebind only the old
                    // row, which clears its check. Example: selected 0, tap row 2; selectedIndex
                    // becomes 2, row 2 is checked now, and row 0 rebinds unchecked.
                    if (position != selectedIndex) {
                        final int oldIndex = selectedIndex;
                        selectedIndex = position;
                        holder.checkIcon.setSelected(true);
                        notifyItemChanged(oldIndex);
                    }
                }
            });
        }


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup container, int i) {
            return createRoleViewHolder(container, i);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
            bindRoleItem((RoleViewHolder) holder, i);
        }

        @Override
        public int getItemCount() {
            // Returns 0 when roles is null, although roles is initialised at declaration and only
            // cleared or refilled afterwards.
            return roles == null ? 0 : roles.size();
        }
    }

    class RoleViewHolder extends RecyclerView.ViewHolder {
        private TextView nameText;
        private TextView subtitleText;
        private TextView infoText;
        private KzTintableImageView checkIcon;

        /**
         * The view IDs come from the bind_game_role_item layout inflated in createRoleViewHolder;
         * nameText, infoText and subtitleText map to textView1 to textView3.
         */
        private RoleViewHolder(View view) {
            super(view);
            checkIcon = (KzTintableImageView) view.findViewById(R.id.check);
            nameText = (TextView) view.findViewById(R.id.textView1);
            infoText = (TextView) view.findViewById(R.id.textView2);
            subtitleText = (TextView) view.findViewById(R.id.textView3);
        }
    }

    class HistoryAdapter extends BaseAdapter {

        private HistoryAdapter() {
        }

        @Override
        public int getCount() {
            // Reads the activity's searchHistory directly, so every caller that changes that list
            // must call notifyDataSetChanged, as the clear listener and addSearchHistory do.
            return searchHistory == null ? 0 : searchHistory.size();
        }

        @Override
        public Object getItem(int position) {
            return searchHistory.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            HistoryViewHolder holder;
            // Recycled rows reuse the holder stored in the view tag; new rows are inflated and
            // tagged once.
            if (convertView == null) {
                holder = new HistoryViewHolder();
                convertView = View.inflate(BindGameAccountActivity.this, R.layout.search_history_item, null);
                holder.textView = (KzTextView) convertView.findViewById(R.id.text);
                convertView.setTag(holder);
            } else {
                holder = (HistoryViewHolder) convertView.getTag();
            }

            final String keyword = searchHistory.get(position);
            holder.textView.setText(keyword);

            // The listener is replaced on every getView so it captures this row's keyword. A tap
            // fills the search box and reruns the search, which also moves the keyword to the
            // front of the history.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    titleBar.setSearchText(keyword);
                    searchRoles(keyword);
                }
            });

            return convertView;
        }

        class HistoryViewHolder {
            KzTextView textView;
        }
    }
}
