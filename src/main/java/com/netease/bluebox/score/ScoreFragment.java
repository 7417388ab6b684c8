/*
 * Builds the score tab as one scrolling list: a user header, promotion cards, a two-entry menu, a
 * role section and a status section are added in that order to a single DelegateAdapter that a
 * VirtualLayoutManager lays out inside a swipe-refresh view. Loading happens in two stages. A
 * bound role must be known first (bindRoleState COMPLETE), and only then are the user, role and
 * score parts requested. Each of those three parts has a NONE, REQUESTING, RECEIVED state that
 * onEvent advances, and checkLoadComplete hides the loading view once all three are RECEIVED.
 * checkAndLoad is the entry point: it runs on resume, and again when the observed bound role
 * changes. A dialog backed by BindRoleAdapter lets the user switch between bound roles.
 */
package com.netease.bluebox.score;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.android.vlayout.VirtualLayoutManager;
import com.netease.bluebox.AppContext;
import com.netease.bluebox.R;
import com.netease.bluebox.account.LoginActivity;
import com.netease.bluebox.api.ApiService;
import com.netease.bluebox.boxaccount.BindRoleInfo;
import com.netease.bluebox.boxaccount.bindrole.BindRoleInputActivity;
import com.netease.bluebox.boxsearch.SearchActivity;
import com.netease.bluebox.fragment.BaseTopFragment;
import com.netease.bluebox.score.bean.OverallGameScore;
import com.netease.bluebox.view.KzTintableImageView;
import com.netease.bluebox.view.XSwipeRefreshLayout;
import com.netease.bluebox.api.Response;
import com.netease.ypw.android.business.data.dto.ResponseList;
import com.netease.ypw.android.business.view.LoadingView;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

import unnamed.ActivityErrorReporter;
import unnamed.ViewComponent;
import unnamed.AccountManager;
import unnamed.AccountLoginManager;
import com.alibaba.android.vlayout.DelegateAdapter;
import com.alibaba.android.vlayout.layout.LinearLayoutHelper;
import unnamed.DialogHelper;
import unnamed.CommonUtils;
import unnamed.WeakViewErrorReporter;
import unnamed.HomeCardsAdapter;
import unnamed.HomeCardsPresenter;
import unnamed.ItemActionListener;
import unnamed.LoadMoreHelper;
import unnamed.LogUtil;
import unnamed.MenuItem;
import unnamed.MenuPresenter;
import unnamed.PromotionModel;
import unnamed.PromotionRouter;
import unnamed.PromotionUrlBuilder;
import unnamed.RoleHeaderPresenter;
import unnamed.RoleManagerModel;
import unnamed.RoleSectionPresenter;
import unnamed.RoleSectionView;
import unnamed.ScoreSectionAdapter;
import unnamed.ServerInfo;
import unnamed.StatusSectionPresenter;
import unnamed.StatusSectionView;
import unnamed.UserHeaderPresenter;

/**
 * Implements ViewComponent.OnEventListener so that the user header, role section and status
 * section report their results back through onEvent, which drives the load states.
 */
public class ScoreFragment extends BaseTopFragment implements ViewComponent.OnEventListener {
    private RoleHeaderPresenter roleHeaderPresenter;
    private StatusSectionPresenter rankPresenter;
    private PromotionModel tipAdapter;
    private HomeCardsAdapter homeHeaderAdapter;
    private RoleManagerModel roleSwitcher;
    private List<MenuItem.Entry> menuItems;
    private RoleSectionPresenter roleSectionPresenter;
    private MenuPresenter menuPresenter;
    private ScoreSectionAdapter<OverallGameScore> scoreAdapter;
    private VirtualLayoutManager layoutManager;
    private UserHeaderPresenter userPresenter;
    private RoleSectionView roleSection;
    private HomeCardsPresenter homeCards;
    private BindRoleInfo boundRole;
    private StatusSectionView statusSection;
    private View loginButton;
    private View emptyView;
    private XSwipeRefreshLayout swipeRefresh;
    private LoadingView loadingView;
    private WeakViewErrorReporter loadingHolder;

    /**
     * Moves from NONE to BINDING while requestBindRole is in flight, then to COMPLETE.
     * resetLoadState, a failed request, or checkBindRole finding the role unbound sets it back to
     * NONE.
     */
    private int bindRoleState = BindRoleLoadState.NONE;          // 是否绑定了角色
    private CompositeSubscription subscriptions = new CompositeSubscription();

    /**
     * Shared scale for userLoadState, roleLoadState and scoreLoadState. loadScoreSections only
     * issues a request from NONE, and clearRequestingStates only demotes REQUESTING, never
     * RECEIVED.
     */
    private static final int LOAD_STATE_NONE = 0, LOAD_STATE_REQUESTING = 1, LOAD_STATE_RECEIVED = 2;

    private int userLoadState = LOAD_STATE_NONE;
    private int roleLoadState = LOAD_STATE_NONE;
    private int scoreLoadState = LOAD_STATE_NONE;


    /**
     * 绑定角色的状态（0 - 尚未绑定，1 - 绑定中，2 - 绑定完成）
     */
    private static class BindRoleLoadState {
        private static final int NONE = 0, BINDING = 1, COMPLETE = 2;
    }

    public String getPageName() {
        return "ScoreFragment";
    }

    /**
     * Only a non-zero animation resource is handled here. On an entering transition, the inherited
     * tabListener is notified when the animation starts, not when it ends. A zero resource falls
     * back to the superclass.
     */
    public Animation onCreateAnimation(final int transit, final boolean enter, int nextAnim) {
        if (nextAnim != 0) {
            Animation anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            anim.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationRepeat(Animation animation) {
                }

                public void onAnimationEnd(Animation animation) {
                }

                public void onAnimationStart(Animation animation) {
                    if (enter) {
                        ScoreFragment.this.tabListener.onEvent();
                    }
                }
            });
            return anim;
        }
        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    @Override
    public void scrollToTop() {
        // Can be called before onCreateView has assigned swipeRefresh, so a null view is simply
        // skipped.
        if (swipeRefresh != null) {
            swipeRefresh.scrollToTop();
        }
    }

    /**
     * Builds every section before any view exists. The order of the addAdapter/addSection calls
     * fixes the vertical order of the sections in the list. onCreateView later attaches the same
     * layoutManager and layoutAdapter, so this must run first.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        roleSwitcher = new RoleManagerModel();

        layoutManager = new VirtualLayoutManager(getActivity());
        layoutAdapter = new DelegateAdapter(layoutManager);

        roleHeaderPresenter = new RoleHeaderPresenter(null, null);
        userPresenter = new UserHeaderPresenter(null, true);
        userPresenter.setUserInfo(AccountManager.getUser().avatar, AccountManager.getUser().nickname,
                AccountManager.getUser().userType);
        scoreAdapter = new ScoreSectionAdapter<>(userPresenter, roleHeaderPresenter);
        userPresenter.setEventListener(this);
        LinearLayoutHelper cardStyle = new LinearLayoutHelper();
        // Card style: 12dp left and right margins, 8dp bottom margin and the card background
        // colour. The home cards below get an identical but separate helper object.
        cardStyle.setMarginLeft(CommonUtils.dpToPx(12));
        cardStyle.setMarginRight(CommonUtils.dpToPx(12));
        cardStyle.setMarginBottom(CommonUtils.dpToPx(8));
        cardStyle.setBgColor(AppContext.getInstance().getResources().getColor(R.color.ColorBgCard));
        userPresenter.setCardStyle(cardStyle);
        layoutAdapter.addAdapter(userPresenter.getAdapter());

        tipAdapter = new PromotionModel();
        LinearLayoutHelper homeCardStyle = new LinearLayoutHelper();
        homeCardStyle.setMarginLeft(CommonUtils.dpToPx(12));
        homeCardStyle.setMarginRight(CommonUtils.dpToPx(12));
        homeCardStyle.setMarginBottom(CommonUtils.dpToPx(8));
        homeCardStyle.setBgColor(AppContext.getInstance().getResources().getColor(R.color.ColorBgCard));
        homeHeaderAdapter = new HomeCardsAdapter(null, homeCardStyle);
        homeCards = new HomeCardsPresenter(homeHeaderAdapter, tipAdapter, "box_home");
        layoutAdapter.addAdapter(homeHeaderAdapter.getAdapter());
        // The promotion cards start loading here, at creation, without waiting for login or a
        // bound role. loadScoreSections calls load() again on every reload.
        homeCards.setLoadType(1);
        homeCards.load();

        ItemActionListener<MenuItem.Entry> menuItemClickListener = new ItemActionListener<MenuItem.Entry>() {
            public void onItemAction(View view, MenuItem.Entry data, Object... args) {
                // An entry with a URL is routed through PromotionRouter. An entry with an empty or
                // null URL, such as the first menu entry, opens HallFameActivity instead.
                if (data != null) {
                    if (!TextUtils.isEmpty(data.url)) {
                        PromotionRouter.getInstance()
                                .parse(data.url)
                                .open(view.getContext());
                    } else {
                        ScoreFragment.this.startActivity(new Intent(getActivity(), HallFameActivity.class));
                    }
                }
            }
        };
        menuPresenter = new MenuPresenter(menuItemClickListener);
        menuItems = new ArrayList<>();
        menuItems.clear();
        // The first entry deliberately passes a null URL so that a click takes the
        // HallFameActivity branch. The second entry gets a generated promotion URL of type
        // "activity" at position "box_promotion".
        menuItems.add(new MenuItem.Entry(R.drawable.icon_120_halloffame, -13515378, "名人堂", "全是荒野老司机", null));
        String localUrl = new PromotionUrlBuilder()
                .type("activity")
                .position("box_promotion")
                .build()
                .toString();
        menuItems.add(new MenuItem.Entry(R.drawable.icon_120_activity, -12429908, "活动专区", "福利活动这里找", localUrl));
        menuPresenter.setItems(menuItems);
        layoutAdapter.addSection(menuPresenter);

        // 角色栏 & 状态栏 & 游戏评分
        roleSection = new RoleSectionView();
        roleSection.setEventListener(this);
        roleSectionPresenter = new RoleSectionPresenter(roleSection);
        layoutAdapter.addAdapter(roleSection.getAdapter());

        statusSection = new StatusSectionView();
        statusSection.setEventListener(this);
        rankPresenter = new StatusSectionPresenter(statusSection);
        layoutAdapter.addAdapter(statusSection.getAdapter());

        // rx
        Subscription s = AccountLoginManager.getInstance().getRoleManager().observeBindRole()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1() {

                    // The new role is always stored. A reload happens only when it differs from
                    // the previous role by isSameRole, so a repeated emission of the same role
                    // keeps the loaded data on screen. Example: with oldRole null and a role
                    // arriving, isSameRole is expected to fail, so all states are reset and
                    // checkAndLoad requests everything.
                    public void onRoleChanged(BindRoleInfo roleInfo) {
                        BindRoleInfo oldRole = ScoreFragment.this.boundRole;
                        ScoreFragment.this.setBoundRole(roleInfo);
                        if (!BindRoleInfo.isSameRole(roleInfo, oldRole)) {
                            ScoreFragment.this.resetLoadState();
                            ScoreFragment.this.checkAndLoad();
                        }
                    }

                    @Override
                    public void call(Object args) {
                        onRoleChanged((BindRoleInfo) args);
                    }
                });
        // Kept in the composite so that onDestroy can end the bound-role stream along with the
        // fragment.
        subscriptions.add(s);
    }

    /**
     * Created in onCreate and given to swipeRefresh in onCreateView. It holds every section
     * adapter in display order.
     */
    private DelegateAdapter layoutAdapter;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_score, container, false);
        swipeRefresh = (XSwipeRefreshLayout) rootView.findViewById(R.id.refresh_layout);
        loadingView = (LoadingView) rootView.findViewById(R.id.loading_view);
        emptyView = rootView.findViewById(R.id.empty1);
        loginButton = rootView.findViewById(R.id.login_btn);

        searchButton = rootView.findViewById(R.id.search);
        // Search needs a login. A logged-out user gets the login-required dialog instead of
        // SearchActivity.
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AccountManager.isLoggedIn()) {
                    startActivity(new Intent(getContext(), SearchActivity.class));
                } else {
                    DialogHelper.showLoginRequiredDialog(getActivity());
                }
            }
        });

        swipeRefresh.setLayoutManager(layoutManager);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            // A pull refresh resets every state, including bindRoleState, and clears the score
            // data. loadData therefore begins again at the bound-role stage. checkBindRole is not
            // called on this path.
            public void onRefresh() {
                ScoreFragment.this.resetLoadState();
                ScoreFragment.this.loadData();
            }
        });
        // The bottom edge never refreshes. onEvent sets this to false again each time the role or
        // status section reports.
        swipeRefresh.setBottomRefreshable(false);
        swipeRefresh.setAdapter(layoutAdapter);

        // Shared error callback for the three section components. An error code demotes any
        // REQUESTING part to NONE, so the next retry requests it again. Parts that are already
        // RECEIVED are kept, and the refresh spinner is stopped.
        loadingHolder = new WeakViewErrorReporter(loadingView) {

            @Override
            public void onCode(int errorCode) {
                ScoreFragment.this.clearRequestingStates();
                swipeRefresh.finishRefresh();
            }
        };
        userPresenter.setErrorCallback(loadingHolder);
        roleSection.setErrorCallback(loadingHolder);
        statusSection.setErrorCallback(loadingHolder);

        loadingView.setBgColor(R.color.ColorBgCard);
        loadingView.setFullScreen(true);
        loadingView.setOnLoadListener(new LoadMoreHelper.OnLoadListener() {
            // A retry from the loading view differs from a pull refresh. Only pending parts are
            // cleared, so sections already received are not requested again.
            public void onLoad() {
                ScoreFragment.this.loadingView.showLoading("数据搜索中...");
                ScoreFragment.this.clearRequestingStates();
                ScoreFragment.this.loadData();
            }
        });
        return rootView;
    }

    private View searchButton;

    /**
     * Example: user RECEIVED, role REQUESTING, score REQUESTING becomes user RECEIVED, role NONE,
     * score NONE. loadScoreSections then requests only the role and status sections.
     */
    private void clearRequestingStates() {
        if (userLoadState == LOAD_STATE_REQUESTING) userLoadState = LOAD_STATE_NONE;
        if (roleLoadState == LOAD_STATE_REQUESTING) roleLoadState = LOAD_STATE_NONE;
        if (scoreLoadState == LOAD_STATE_REQUESTING) scoreLoadState = LOAD_STATE_NONE;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    public void onResume() {
        super.onResume();
        // Runs on every resume. When the role is still bound and all three parts are RECEIVED,
        // checkAndLoad issues no request.
        checkAndLoad();
    }

    public void onDestroy() {
        // Ends the bound-role subscription so that onRoleChanged no longer runs after destruction.
        subscriptions.unsubscribe();
        super.onDestroy();
    }

    @Override
    public void onEvent(int type, Object sender, Object data) {
        // Senders are matched by identity. For the user header, types 0 and 1 both mark it
        // received and type 2 opens the role-switch dialog. For the role and status sections, only
        // types 0 and 2 count as received, and any other type is ignored.
        if (sender == userPresenter) {
            switch (type) {
                case 0:
                    userLoadState = LOAD_STATE_RECEIVED;
                    checkLoadComplete();
                    break;
                case 1:
                    userLoadState = LOAD_STATE_RECEIVED;
                    checkLoadComplete();
                    break;
                case 2:
                    showSwitchAccountDialog();
                    break;
            }
        } else if (sender == roleSection) {
            switch (type) {
                case 0:
                case 2:
                    roleLoadState = LOAD_STATE_RECEIVED;
                    swipeRefresh.setBottomRefreshable(false);
                    checkLoadComplete();
                    break;
            }
        } else if (sender == statusSection) {
            switch (type) {
                case 0:
                case 2:
                    scoreLoadState = LOAD_STATE_RECEIVED;
                    swipeRefresh.setBottomRefreshable(false);
                    checkLoadComplete();
                    break;
            }
        }
    }

    private void checkLoadComplete() {
        // All three parts must be RECEIVED. Hiding is skipped while loadingView is still null, and
        // in that case the refresh is not finished either.
        if (userLoadState == LOAD_STATE_RECEIVED
                && roleLoadState == LOAD_STATE_RECEIVED
                && scoreLoadState == LOAD_STATE_RECEIVED) {
            if (loadingView != null) {
                loadingView.hide();
                swipeRefresh.finishRefresh();
            }
        }
    }

    /**
     * Also sets the bound-role stage back to NONE and clears the score adapter data. A following
     * loadData must therefore fetch bound roles again, unless checkBindRole first confirms the
     * current role is still bound.
     */
    public void resetLoadState() {
        bindRoleState = BindRoleLoadState.NONE;
        userLoadState = LOAD_STATE_NONE;
        roleLoadState = LOAD_STATE_NONE;
        scoreLoadState = LOAD_STATE_NONE;
        scoreAdapter.setData(null);
    }

    /**
     * 检查登录与绑定状态，数据不完整时重新加载
     */
    private void checkAndLoad() {
        // Runs before the completeness test, so that a role found unbound resets all states and
        // forces a full reload below.
        checkBindRole();
        // 未登录
        if (!AccountManager.isLoggedIn()) {
            showLoginEmpty();
            return;
        }
        // 绑定角色 & 用户信息 & 角色信息 & 评分信息，都加载完成才算正确，否则重新请求
        if (bindRoleState != BindRoleLoadState.COMPLETE
                || userLoadState != LOAD_STATE_RECEIVED
                || roleLoadState != LOAD_STATE_RECEIVED
                || scoreLoadState != LOAD_STATE_RECEIVED) {
            // Any incomplete stage hides the empty view, shows the loading view and reloads. When
            // everything is complete, the method does nothing.
            emptyView.setVisibility(View.GONE);
            loadingView.showLoading("数据搜索中...");
            loadData();
            return;
        }
    }

    private void showLoginEmpty() {
        // The empty view takes focus and clicks so that the list underneath stays inert. The login
        // button's listener is replaced on each call.
        emptyView.setVisibility(View.VISIBLE);
        emptyView.setFocusable(true);
        emptyView.setClickable(true);
        loginButton.setOnClickListener(new View.OnClickListener() {
            // The state is checked at click time. Logged out opens LoginActivity, no bound role
            // opens BindRoleInputActivity, and otherwise the normal load check runs again.
            public void onClick(View v) {
                if (!AccountManager.isLoggedIn()) {
                    startActivity(new Intent(ScoreFragment.this.getActivity(), LoginActivity.class));
                } else if (!AccountLoginManager.getInstance().hasBindRole()) {
                    startActivity(new Intent(ScoreFragment.this.getActivity(), BindRoleInputActivity.class));
                } else {
                    ScoreFragment.this.checkAndLoad();
                }
            }
        });
    }

    /*
     * 必须绑定了角色，才加载其它各项...
     */
    private void loadData() {
        // Sections only load behind a bound role. If the role stage is not COMPLETE,
        // requestBindRole fetches it and itself calls loadScoreSections on success.
        if (bindRoleState != BindRoleLoadState.COMPLETE) {
            requestBindRole();
        } else {
            loadScoreSections();
        }
    }

    private void requestBindRole() {
        LogUtil.log("requestBindRole");
        // 走到这里，说明此时没有 bind
        if (bindRoleState == BindRoleLoadState.NONE) {
            bindRoleState = BindRoleLoadState.BINDING;
            AccountLoginManager.getInstance().getRoleManager().requestBindRoles()
                    .subscribeOn(Schedulers.io())
                    .unsubscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1() {

                        public void onBindRolesLoaded(ResponseList<BindRoleInfo> listResponseList) {
                            // The stage is marked COMPLETE even when the list is empty. An
                            // existing boundRole wins over the first list entry. Only a non-empty
                            // list proceeds to load the sections.
                            bindRoleState = BindRoleLoadState.COMPLETE;
                            if (!listResponseList.data.isEmpty()) {
                                if (ScoreFragment.this.boundRole == null) {
                                    ScoreFragment.this.setBoundRole(listResponseList.data.get(0));
                                }
                                ScoreFragment.this.loadScoreSections();
                            } else {
                                // With no bound roles, the empty view is shown instead, and the
                                // loading view and refresh spinner are stopped directly, without
                                // waiting on checkLoadComplete.
                                ScoreFragment.this.showLoginEmpty();
                                ScoreFragment.this.loadingView.hide();
                                ScoreFragment.this.swipeRefresh.finishRefresh();
                            }
                        }

                        @Override
                        public void call(Object args) {
                            onBindRolesLoaded((ResponseList) args);
                        }
                    }, new WeakViewErrorReporter(loadingView) {

                        @Override
                        public void onCode(int errorCode) {
                            // A failed request goes back to NONE, so the next loadData call can
                            // issue the request again.
                            bindRoleState = BindRoleLoadState.NONE;
                            swipeRefresh.finishRefresh();
                        }
                    });
        }
    }

    private void loadScoreSections() {
        // The promotion cards are reloaded on every call, whatever the states are. Each of the
        // other three parts is requested only from NONE and is marked REQUESTING first, so
        // repeated calls do not duplicate requests that are in flight.
        homeCards.load();
        if (userLoadState == LOAD_STATE_NONE) {

            LogUtil.log("request overall");
            userLoadState = LOAD_STATE_REQUESTING;
            scoreAdapter.load();
        }

        if (roleLoadState == LOAD_STATE_NONE) {
            // The two load calls for each section share one state flag, so the first received
            // event from that section marks the whole section RECEIVED.
            roleLoadState = LOAD_STATE_REQUESTING;
            roleSectionPresenter.load(true, 1);
            roleSectionPresenter.load(true, 2);
        }
        if (scoreLoadState == LOAD_STATE_NONE) {
            scoreLoadState = LOAD_STATE_REQUESTING;
            rankPresenter.load(true, 1);
            rankPresenter.load(true, 2);
        }
    }

    /**
     * 检查当前角色是否仍处于绑定状态，若已解绑则清空角色并重置加载状态
     */
    private void checkBindRole() {
        // A role that is still bound marks the stage COMPLETE without any request. This includes
        // right after a pull refresh, where resetLoadState set it to NONE but boundRole stayed. If
        // the role is no longer bound and the stage was COMPLETE, the role and all states are
        // cleared. In any other case, such as BINDING, the stage is left unchanged.
        if (AccountLoginManager.getInstance().getRoleManager().isBound(this.boundRole)) {
            bindRoleState = BindRoleLoadState.COMPLETE;
        } else if (bindRoleState == BindRoleLoadState.COMPLETE) {
            setBoundRole(null);
            resetLoadState();
        }
    }

    private void setBoundRole(BindRoleInfo bindRoleInfo) {
        // Keeps the field and the role header in step. A null role clears both roleId and sid in
        // the header.
        boundRole = bindRoleInfo;
        if (bindRoleInfo != null) {
            roleHeaderPresenter.setRole(bindRoleInfo.roleId, bindRoleInfo.sid);
        } else {
            roleHeaderPresenter.setRole(null, null);
        }
    }

    /**
     * 切换角色
     */
    private void showSwitchAccountDialog() {
        // Lists every bound role, with the current boundRole pre-checked. A tap marks the new
        // selection, asks roleSwitcher to switch on the io scheduler, and dismisses the dialog at
        // once without waiting for the result. The switch result is ignored and errors go to the
        // activity's reporter. boundRole itself is not changed here.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_lists, null);
        builder.setView(view);
        TextView title = (TextView) view.findViewById(R.id.dialog_title);
        title.setVisibility(View.VISIBLE);
        title.setText("切换账号");
        final List<BindRoleInfo> users = AccountLoginManager.getInstance().getRoleManager().getBindRoles();

        ListView listView = (ListView) view.findViewById(R.id.dialog_pack_list);

        final AlertDialog dialog = builder.create();

        final BindRoleAdapter adapter = new BindRoleAdapter(users, boundRole);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
                adapter.setSelectedRole((BindRoleInfo) users.get(index));
                roleSwitcher.switchRole((BindRoleInfo) users.get(index))
                        .subscribeOn(Schedulers.io())
                        .unsubscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1() {
                            public void onSwitched(Response voidResponse) {
                            }

                            @Override
                            public void call(Object args) {
                                onSwitched((Response) args);
                            }
                        }, new ActivityErrorReporter(getActivity()));
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * 用于展示「账号切换」对话框
     */
    public static class BindRoleAdapter extends BaseAdapter {
        /**
         * Compared with each row's role through isSameRole to set the check mark. It may be null,
         * for example when no role is bound yet.
         */
        private BindRoleInfo selectedRole = null;
        private List<BindRoleInfo> roles;

        /**
         * Private, so only the enclosing fragment can create the adapter. The given list is used
         * as is.
         */
        private BindRoleAdapter(List<BindRoleInfo> roles, BindRoleInfo selectedRole) {
            this.roles = roles;
            this.selectedRole = selectedRole;
        }

        public int getCount() {
            // A null list shows as an empty dialog rather than failing.
            return roles == null ? 0 : roles.size();
        }

        public Object getItem(int position) {
            return roles.get(position);
        }

        public long getItemId(int position) {
            return (long) position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated for every call and convertView is not reused. Each call also
            // issues its own server-info request, so redrawing a row fetches again.
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_dialog_list, parent, false);
            final TextView nameView = (TextView) v.findViewById(R.id.text);
            final KzTintableImageView checkView = (KzTintableImageView) v.findViewById(R.id.check);
            final BindRoleInfo role = roles.get(position);
            if (role != null) {
                nameView.setText(role.roleName);

                // The row first shows only the role name, and the server name is appended when the
                // response arrives on the main thread. A null reply, a reply without a server, or
                // an error leaves the plain role name.
                ApiService.getInstance().api.getBoxServerInfo(role.sid).subscribeOn(Schedulers.io()).unsubscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<ServerInfo>() {
                    @Override
                    public void call(ServerInfo serverInfo) {
                        bindServerInfo(serverInfo);
                    }

                    public void bindServerInfo(ServerInfo serverInfo) {
                        if (serverInfo != null && serverInfo.server != null) {
                            nameView.setText(role.roleName + " " + serverInfo.server.name);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        onError(throwable);
                    }

                    public void onError(Throwable throwable) {
                    }
                });

                checkView.setSelected(BindRoleInfo.isSameRole(selectedRole, role));
            }
            return v;
        }

        public void setSelectedRole(BindRoleInfo role) {
            // Rebuilds every row so that only the newly selected role shows the check. Because
            // getView requests server info each time, this repeats those requests.
            this.selectedRole = role;
            notifyDataSetChanged();
        }
    }
}
