/*
 * Shows the saved accounts the user can switch between, backed by a JSON cache stored in app
 * preferences under "switch_account_list". The cache is a list of groups, each a list of account
 * entries. loadAccounts parses it, shows the group that contains the current user and writes the
 * cleaned groups back. Tapping an entry installs its stored token, verifies it with checkToken
 * and, on success, switches the account and merges the entry into the current group through
 * upsertAccount. A 401 removes the entry, and the error path puts the previous token back. The
 * last row opens LoginActivity, and a successful login reported to the listener goes through the
 * same upsert path. groupedAccounts, accounts and currentUserId are shared state: every mutating
 * path updates them, then calls saveAccountCache and notifyDataSetChanged.
 */
package com.netease.bluebox.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.netease.bluebox.R;
import com.netease.bluebox.account.LoginActivity;
import com.netease.bluebox.api.ApiService;
import com.netease.bluebox.api.RequestHeaderToken;
import com.netease.bluebox.data.User;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import unnamed.AccountManager;
import unnamed.AccountLoginManager;
import unnamed.ActivityErrorReporter;
import unnamed.ImageHelper;
import unnamed.Logger;
import unnamed.Logger;
import unnamed.PrefCache;
import unnamed.CommonUtils;
import unnamed.VectorDrawableUtils;

public class SwitchAccountActivity extends SecondaryBaseActivity implements AdapterView.OnItemClickListener {

    private ListView listView;
    /**
     * Rows the adapter shows, read directly by it. This holds the entries of the group containing
     * the current user, or a single entry for the current user. One extra "add account" row always
     * follows them.
     */
    private List<AccountEntry> accounts = new ArrayList<>();
    private AccountAdapter adapter;
    /**
     * Every cached group, shown or not. This whole structure is what saveAccountCache serializes
     * back to preferences.
     */
    private List<List<AccountEntry>> groupedAccounts;
    /**
     * Identifies the current user's group during merges. It is set on load, and upsertAccount
     * moves it to the account just switched to or added.
     */
    private int currentUserId;
    /**
     * Token header that was active before a switch attempt. The failure path restores it.
     */
    private RequestHeaderToken backupToken = null;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_switch_account);

        initAppBar(R.id.activity_appbar, VectorDrawableUtils.getTintedVector(R.drawable.icon_72_goback, R.color.ColorIconSecondary),
                "切换账号", null, null, null, null);
        appBarIcon.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                onBackPressed();
            }
        });

        listView = (ListView) findViewById(R.id.switch_list_view);
        adapter = new AccountAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        // Registered here and removed in onDestroy, so a login finished in LoginActivity reaches
        // this screen while it is alive.
        AccountLoginManager.getInstance().addListener(loginListener);

        // Runs after the adapter is attached, because loadAccounts ends by calling
        // notifyDataSetChanged on it.
        loadAccounts();
    }


    /**
     * Rebuilds both lists from the cache. Entries are read, then only groups containing the
     * current user are copied into accounts. If no group has that user, a one-entry group is built
     * from AccountManager. The result is saved straight back, so dropped duplicates and refreshed
     * current-user data persist.
     */
    private void loadAccounts() {
        currentUserId = AccountManager.getCurrentUserId();
        String accountCache = PrefCache.getAppString("switch_account_list");
        Logger.debug("Switch", "getAccountCache");

        groupedAccounts = new ArrayList<>();
        accounts = new ArrayList<>();

        boolean hasGroup = false;

        // The cache is parsed untyped, so each group is a List of Maps keyed by AccountEntry's
        // JSON names. Any parse exception leaves list null and falls through to the single-entry
        // path.
        List<List> list;
        try {
            list = ApiService.getInstance().mapper.readValue(accountCache, List.class);
        } catch (Exception e) {
            e.printStackTrace();
            list = null;
        }

        if (list != null) {
            for (List<Map> group : list) {
                ArrayList<AccountEntry> groupList = new ArrayList<>();

                Set<Integer> uids = new HashSet<>();
                boolean groupIsCurrent = false;

                for (Map map : group) {
                    // user_id is expected to be a JSON integer; this cast sits outside the try
                    // block above.
                    int uid = (Integer) map.get("user_id");
                    // Only duplicates inside one group are dropped, and the first occurrence wins.
                    // The same user may still appear in several groups.
                    if (uids.contains(uid)) { // filter out dups
                        continue;
                    }
                    uids.add(uid);

                    AccountEntry entry = new AccountEntry(
                            uid,
                            (String) map.get("nickname"),
                            (String) map.get("account"),
                            (String) map.get("avatarUrl"),
                            (String) map.get("token"),
                            uid == AccountManager.getCurrentUserId());
                    groupList.add(entry);

                    // The current user's cached entry is overwritten with live data from
                    // AccountManager. If token serialization fails, the token is stored as an
                    // empty string.
                    if (uid == AccountManager.getCurrentUserId()) {
                        groupIsCurrent = true;
                        String tokenString = "";
                        RequestHeaderToken currentTokenHeader = AccountManager.getTokenHeader();
                        try {
                            tokenString = ApiService.getInstance().mapper.writeValueAsString(currentTokenHeader);
                        } catch (JsonProcessingException e) {
                            e.printStackTrace();
                        }
                        entry.update(AccountManager.getCurrentUserId(),
                                AccountManager.getCurrentUser().nickname,
                                AccountManager.getCurrentUser().getAccountWithPrefix(),
                                AccountManager.getCurrentUser().avatar,
                                tokenString);
                    }
                }
                // Each group containing the current user is appended. If two groups contained that
                // user, both would end up in accounts.
                if (groupIsCurrent) {
                    accounts.addAll(groupList);
                    hasGroup = true;
                }
                // Groups not shown are still kept so that saveAccountCache writes them back.
                groupedAccounts.add(groupList);
            }
        }
        // Reached when the cache is missing, unparsable or lacks the current user. The screen then
        // shows just the logged-in account, selected.
        if (!hasGroup) {
            String tokenString = "";
            RequestHeaderToken currentTokenHeader = AccountManager.getTokenHeader();
            try {
                tokenString = ApiService.getInstance().mapper.writeValueAsString(currentTokenHeader);
            } catch (JsonProcessingException e) {
                e.printStackTrace();
            }
            AccountEntry entry = new AccountEntry(AccountManager.getCurrentUserId(),
                    AccountManager.getCurrentUser().nickname,
                    AccountManager.getCurrentUser().getAccountWithPrefix(),
                    AccountManager.getCurrentUser().avatar,
                    tokenString, true);
            accounts.add(entry);
            List<AccountEntry> groupList = new ArrayList<>();
            groupList.add(entry);
            groupedAccounts.add(groupList);
        }

        adapter.notifyDataSetChanged();
        saveAccountCache();
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        AccountLoginManager.getInstance().removeListener(loginListener);
    }

    @Override protected String getPageName() {
        return "SwitchAccount";
    }

    private AccountLoginManager.AccountListener loginListener = new AccountLoginManager.AccountListenerAdapter() {
        @Override public void onSuccess() {
            addUserAccount(AccountManager.getCurrentUser(), AccountManager.getTokenHeader());
        }

        @Override public void onError(int errorCode) {
        }
    };

    /**
     * Writes groupedAccounts as JSON through the shared mapper. If serialization throws, the empty
     * string is still written and replaces the previous cache.
     */
    private void saveAccountCache() {
        String groupedAccountCache = "";
        if (groupedAccounts != null) {
            try {
                groupedAccountCache = ApiService.getInstance().mapper.writeValueAsString(groupedAccounts);
                Logger.debug("Switch", "saveAccountCache");
            } catch (JsonProcessingException e) {
                e.printStackTrace();
            }
            PrefCache.putAppString("switch_account_list", groupedAccountCache);
        }
    }

    /**
     * Entry point after a successful login. It stores the token header as a JSON string inside the
     * entry, marks the entry selected and upserts it. A null user is ignored.
     */
    private void addUserAccount(User user, RequestHeaderToken tokenHeader) {
        if (user != null) {
            String tokenString = "";
            try {
                tokenString = ApiService.getInstance().mapper.writeValueAsString(tokenHeader);
            } catch (JsonProcessingException e) {
                e.printStackTrace();
            }

            AccountEntry entry = new AccountEntry(user.id, user.nickname, user.getAccountWithPrefix(), user.avatar, tokenString, true);

            upsertAccount(entry);
        }
    }

    /**
     * Merges every group containing either the old current user or the incoming user into one
     * group appended at the end. It then refreshes or adds the entry and makes it current.
     * Example: groups [[A,B],[C]] with current A and new D. The first pass merges [A,B]. The
     * second pass adds D to it and to accounts, and currentUserId becomes D.
     */
    private void upsertAccount(AccountEntry entry) {
        Iterator<List<AccountEntry>> iter = groupedAccounts.iterator();
        List<AccountEntry> mergeGroup = new ArrayList<>();
        while (iter.hasNext()) {
            List<AccountEntry> group = iter.next();
            boolean hasEntry = false;
            boolean hasCurrentUser = false;
            for (AccountEntry acc : group) {
                if (acc.userId == currentUserId) {
                    hasCurrentUser = true;
                }
                if (acc.userId == entry.userId) {
                    hasEntry = true;
                }
            }
            // Both checks still use the old currentUserId, so the previous account's group and any
            // group already holding the new user fuse together.
            if (hasEntry || hasCurrentUser) {
                mergeAccountGroup(mergeGroup, group);
                iter.remove();
            }
        }
        if (mergeGroup.size() > 0) {
            groupedAccounts.add(mergeGroup);
        }
        for (List<AccountEntry> group : groupedAccounts) {
            boolean hasCurrentUser = false, hasEntry = false;
            for (AccountEntry acc : group) {
                if (acc.userId == currentUserId) {
                    hasCurrentUser = true;
                }
                if (acc.userId == entry.userId) {
                    hasEntry = true;
                    // An existing entry for the user keeps its object identity and only has its
                    // fields replaced.
                    acc.update(acc.userId, entry.nickname, entry.account, entry.avatarUrl, entry.token);
                }
            }
            if (hasCurrentUser && !hasEntry) {
                group.add(entry);
                // This inserts before the last element of accounts rather than appending. For
                // example, accounts [A,B] becomes [A,D,B].
                accounts.add(accounts.size() - 1, entry);
            }
        }

        saveAccountCache();

        // Updated only after both passes, because they rely on the old value to find the previous
        // group.
        currentUserId = entry.userId;

        // Recomputes selection so that only entries with the new user id show the check mark.
        for (AccountEntry acc : accounts) {
            acc.selected = (acc.userId == currentUserId);
            if (acc.userId == entry.userId) {
                acc.update(acc.userId, entry.nickname, entry.account, entry.avatarUrl, entry.token);
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Appends the entries of group whose userId is not yet in mergeGroup, keeping their order. The
     * same objects are added, not copies.
     */
    private void mergeAccountGroup(List<AccountEntry> mergeGroup, List<AccountEntry> group) {
        for (AccountEntry entry : group) {
            boolean entryInMerge = false;
            for (AccountEntry e : mergeGroup) {
                if (e.userId == entry.userId) {
                    entryInMerge = true;
                    break;
                }
            }
            if (!entryInMerge) {
                mergeGroup.add(entry);
            }
        }
    }

    @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The view type comes from the adapter, which knows nothing about list headers, so the
        // header count is subtracted. getItemAtPosition below takes the raw position because
        // ListView accounts for headers itself.
        if (adapter.getItemViewType(position - listView.getHeaderViewsCount()) == 1) { // 最后一个(添加账号)
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
        } else {
            AccountEntry entry = (AccountEntry) parent.getItemAtPosition(position);
            // Tapping the account that is already current does nothing.
            if (entry != null && entry.userId != currentUserId) {
                switchAccount(entry);
            }
        }
    }

    /**
     * Verifies a saved account before switching to it. If the stored token JSON cannot be parsed,
     * the method logs and returns without touching the current session.
     */
    private void switchAccount(final AccountEntry entry) {
        RequestHeaderToken tokenHeader = null;
        try {
            tokenHeader = ApiService.getInstance().mapper.readValue(entry.token, RequestHeaderToken.class);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (tokenHeader == null) {
            Logger.error("checkSwitchAccount error: token == null");
            return;
        }

        // check token
        backupToken = AccountManager.getTokenHeader();
        AccountManager.setToken(tokenHeader);
        showProgressDialog();
        final RequestHeaderToken pendingToken = tokenHeader;
        // The check runs on the io scheduler, and results come back on the main thread, where the
        // lists and dialog are changed.
        ApiService.getInstance().api.checkToken(true)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<User>() {
                    @Override public void call(User user) {
                        onCheckSuccess(user);
                    }

                    public void onCheckSuccess(User user) {
                        Logger.info("Token OK");
                        closeProgressDialog();

                        // The server's user becomes current with the candidate's raw token string.
                        // The entry's display fields are refreshed from that user, while its
                        // stored token JSON is kept, before upserting.
                        AccountManager.switchAccount(user, pendingToken.strToken);
                        entry.update(entry.userId, user.nickname, user.getAccountWithPrefix(), user.avatar, entry.token);
                        upsertAccount(entry);
                    }
                }, new ActivityErrorReporter(this) {
                    @Override public String getMessageFor(int status) {
                        // 401 means the stored token was rejected. The entry is removed from the
                        // cache and list, and the message names it; other statuses use the default
                        // message.
                        if (status == 401) {
                            removeAccount(entry);
                            return "账号\"" + entry.nickname + "\"已过期，请重新添加账号";
                        } else {
                            return super.getMessageFor(status);
                        }
                    }
                    // Restores the token that was active before the attempt and closes the dialog.
                    @Override public void onCode(int status) {
                        if (backupToken != null) {
                            AccountManager.setToken(backupToken);
                        }
                        closeProgressDialog();
                    }
                });
    }

    /**
     * Removes every entry with the same userId from all groups and from the visible list. Groups
     * left empty stay in groupedAccounts and are saved as empty lists.
     */
    private void removeAccount(AccountEntry entry) {
        if (entry == null) return;

        for (List<AccountEntry> group : groupedAccounts) {
            Iterator<AccountEntry> groudIt = group.iterator();
            while (groudIt.hasNext()) {
                if (groudIt.next().userId == entry.userId) {
                    groudIt.remove();
                }
            }
        }
        saveAccountCache();

        Iterator<AccountEntry> it = accounts.iterator();
        while (it.hasNext()) {
            if (it.next().userId == entry.userId) {
                it.remove();
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Shows every entry in accounts plus one final row. That last row has view type 1 and a null
     * item, and it opens the login screen.
     */
    class AccountAdapter extends BaseAdapter {

        private AccountAdapter() {
        }

        @Override public int getCount() {
            // The count is one more than the entries, so an empty list still shows the add row.
            // For example, two accounts give a count of 3, with position 2 as the add row.
            return accounts == null ? 1 : accounts.size() + 1;
        }

        @Override public int getViewTypeCount() {
            return 2;
        }

        @Override public int getItemViewType(int position) {
            return position == getCount() - 1 ? 1 : 0;
        }

        @Override public Object getItem(int position) {
            return position == getCount() - 1 ? null : accounts.get(position);
        }

        @Override public long getItemId(int position) {
            return position;
        }

        @Override public View getView(int position, View convertView, ViewGroup parent) {
            View v;
            switch (getItemViewType(position)) {
                case 0:
                    v = getExistingAccountView(position, convertView, parent);
                    break;
                case 1:
                    v = getAddAccountView(convertView, parent);
                    break;
                default:
                    v = new View(SwitchAccountActivity.this);
            }
            return v;
        }

        /**
         * The recycled view reuses its ViewHolder from the tag. Separate view types keep the
         * add-row layout out of here. The avatar is loaded only for a non-empty URL, so a reused
         * row may keep the previous image.
         */
        private View getExistingAccountView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = View.inflate(SwitchAccountActivity.this, R.layout.item_switch_account_existing, null);
                holder = new ViewHolder();
                holder.avatarView = (SimpleDraweeView) convertView.findViewById(R.id.switch_item_uesr_icon);
                ImageHelper.tintImageView(holder.avatarView);
                holder.nameView = (TextView) convertView.findViewById(R.id.switch_item_uesr_name);
                holder.accountView = (TextView) convertView.findViewById(R.id.switch_item_uesr_account);
                holder.checkView = (ImageView) convertView.findViewById(R.id.switch_item_user_check);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            AccountEntry entry = (AccountEntry) getItem(position);
            if (entry != null) {
                // bind
                if (!CommonUtils.isEmpty(entry.avatarUrl)) {
                    ImageHelper.loadImageDefault(holder.avatarView, entry.avatarUrl);
                }
                holder.nameView.setText(entry.nickname);
                holder.accountView.setText(entry.account);
                holder.checkView.setVisibility(entry.selected ? View.VISIBLE : View.GONE);
            }

            return convertView;
        }

        private View getAddAccountView(View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = View.inflate(SwitchAccountActivity.this, R.layout.item_switch_account_add, null);
            }
            return convertView;
        }
    }

    class ViewHolder {
        SimpleDraweeView avatarView;
        TextView nameView;
        TextView accountView;
        ImageView checkView;

        private ViewHolder() {
        }
    }

    /**
     * JSON shape of one cached account. Unknown properties are ignored on read, and null fields
     * are left out on write. token itself holds the serialized RequestHeaderToken as a string.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    static class AccountEntry {
        @JsonProperty("user_id")
        int userId;
        @JsonProperty("nickname")
        String nickname = "";
        @JsonProperty("account")
        String account = "";
        @JsonProperty("avatarUrl")
        String avatarUrl = "";
        @JsonProperty("token")
        String token = "";
        boolean selected = false;

        public AccountEntry(int userId, String nickname, String account, String avatarUrl, String token, boolean selected) {
            this.userId = userId;
            this.nickname = nickname;
            this.account = account;
            this.avatarUrl = avatarUrl;
            this.token = token;
            this.selected = selected;
        }

        public void update(int userId, String nickname, String account, String avatarUrl, String token) {
            this.userId = userId;
            this.nickname = nickname;
            this.account = account;
            this.avatarUrl = avatarUrl;
            this.token = token;
        }
    }
}
