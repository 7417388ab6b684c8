/*
 * Drives the personal tab, which holds a user header, menu rows for role management, messages,
 * rewards, posts, credits and sharing, and a version line. Row models are created in onCreate and
 * bound to view holders in onCreateView. After that, the refresh helpers rewrite hints and badges
 * and rebind when IM counts, account data for request code 102, login success, tab visibility or
 * activity results change. onStart reloads reward tasks each time and refreshes account data
 * unless shouldRefresh was cleared by a login path, then re-arms the flag. Listeners added in
 * onCreate and onCreateView are removed in onDestroy, and network loads are bound to the fragment
 * lifecycle.
 */
package com.netease.bluebox.me;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.netease.bluebox.AppContext;
import com.netease.bluebox.R;
import com.netease.bluebox.activity.MedalExpActivity;
import com.netease.bluebox.activity.MessageListTabActivity;
import com.netease.bluebox.activity.PopupActivity;
import com.netease.bluebox.activity.UserDeliverActivity;
import com.netease.bluebox.api.ApiService;
import com.netease.bluebox.boxaccount.BindRoleInfo;
import com.netease.bluebox.boxaccount.role_manager.RoleManagerActivity;
import com.netease.bluebox.follow.FollowActivity;
import com.netease.bluebox.fragment.BaseTopFragment;
import com.netease.bluebox.otheruser.OtherUserActivity;
import com.netease.ypw.android.business.activity.BaseActivity;
import com.netease.bluebox.api.Response;
import com.netease.ypw.android.business.data.dto.ResponseList;

import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import unnamed.AccountManager;
import unnamed.AccountLoginManager;
import unnamed.AppVersionInfo;
import unnamed.IMManager;
import unnamed.ItemActionListener;
import unnamed.LoginChecker;
import unnamed.LoginManager;
import unnamed.MenuItemHolder;
import unnamed.PreferenceUtil;
import unnamed.ShareDialog;
import unnamed.TaskItem;
import unnamed.ToastUtils;
import unnamed.GameDownloadManager;
import unnamed.UserHeaderHolder;

public class MeFragment extends BaseTopFragment
        implements AccountLoginManager.DataListener, IMManager.CountListener{

    @Override
    public String getPageName() {
        return "Personal";
    }

    private View rootView;

    UserHeaderHolder.UserHeaderListener userHeaderListener;
    UserHeaderHolder userHeader;
    private MenuItemHolder roleManagerItem;
    private MenuItemHolder messageItem;
    private MenuItemHolder prizeItem;
    private MenuItemHolder reportItem;
    private MenuItemHolder creditItem;
    private MenuItemHolder shareItem;
    private ShareDialog shareDialog;

    private ItemActionListener<MenuItemHolder.MenuItem> roleManagerClick;
    private ItemActionListener<MenuItemHolder.MenuItem> messageClick;
    private ItemActionListener<MenuItemHolder.MenuItem> prizeClick;
    private ItemActionListener<MenuItemHolder.MenuItem> reportClick;
    private ItemActionListener<MenuItemHolder.MenuItem> shareClick;

    private MenuItemHolder.MenuItem roleManagerMenu;
    private MenuItemHolder.MenuItem messageMenu;
    private MenuItemHolder.MenuItem prizeMenu;
    private MenuItemHolder.MenuItem reportMenu;
    private MenuItemHolder.MenuItem creditMenu;
    private MenuItemHolder.MenuItem shareMenu;

    private LoginManager.LoginListener loginListener;

    private TextView versionText;
    private int lastSettingValue;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered before any view exists, so onCountChanged can arrive before onCreateView. The
        // badge helpers null-check their holders for that case.
        IMManager.getInstance().addCountListener(this);

        loginListener = new LoginManager.LoginListener() {
            @Override
            public void onLoginSuccess() {
                refreshCredits();
                // A fresh login already pulls new data. Clearing the flag stops the next onStart
                // from issuing a second AccountLoginManager refresh.
                shouldRefresh = false;
            }

            @Override
            public void onLoginError(int errorCode) {

            }

            @Override
            public void onLoginCancel() {

            }

            @Override
            public void onLogout() {

            }
        };

        userHeaderListener = new UserHeaderHolder.UserHeaderListener() {
            @Override
            public void onFollowingClick(View view) {
                Intent intent = new Intent(getActivity(), FollowActivity.class);
                // Type 1 opens the following list and type 2 the follower list. Only the follower
                // path also clears the follower badge.
                intent.putExtra("type", 1);
                startActivity(intent);
            }

            @Override
            public void onFollowerClick(View view) {
                Intent intent = new Intent(getActivity(), FollowActivity.class);
                intent.putExtra("type", 2);
                startActivity(intent);
                IMManager.getInstance().clearFollowerBadge();
            }

            @Override
            public void onProfileClick(View view) {
                // Formal accounts open their own profile with id -1. Guests are sent to login if
                // allowed, otherwise shown a toast. Any other account type does nothing.
                if (AccountManager.getUser().isFormalAccount()) {
                    OtherUserActivity.start(getActivity(), -1);
                } else if (AccountManager.getUser().isGuestAccount()) {
                    // 未登陆，先登录
                    if (LoginChecker.canLogin(getActivity())) {
                        // The login flow refreshes data itself, so the onStart refresh on return
                        // is skipped once.
                        shouldRefresh = false;
                        LoginManager.getInstance().login(getActivity());
                    } else {
                        ToastUtils.showLoginRequiredToast(getActivity());
                    }
                }
            }

            @Override
            public void onMessageClick(View view) {
                Intent intent = new Intent(view.getContext(), MessageListTabActivity.class);
                // Opens the message list at page 1, whereas the menu row opens it without a page
                // extra.
                intent.putExtra("page", 1);
                view.getContext().startActivity(intent);
            }
        };

        roleManagerMenu = new MenuItemHolder.MenuItem("游戏角色管理", R.drawable.icon_60_usermanagement, null, 0);
        messageMenu = new MenuItemHolder.MenuItem("我的消息", R.drawable.icon_60_news, null, 0);
        prizeMenu = new MenuItemHolder.MenuItem("福利领取", R.drawable.icon_60_gift, null, 0);
        reportMenu = new MenuItemHolder.MenuItem("我的发表", R.drawable.icon_60_myreport, null, 0);
        creditMenu = new MenuItemHolder.MenuItem("我的YO币", R.drawable.icon_60_integralmal, null, 0);
        // The credit row has no click listener, so it hides its arrow.
        creditMenu.showArrow = false;
        shareMenu = new MenuItemHolder.MenuItem("分享盒子", R.drawable.icon_72_share, null, 0);

        roleManagerClick = new ItemActionListener<MenuItemHolder.MenuItem>() {
            @Override
            public void onItemAction(View v, MenuItemHolder.MenuItem item, Object... param) {
                RoleManagerActivity.start(v.getContext());
            }
        };
        messageClick = new ItemActionListener<MenuItemHolder.MenuItem>() {
            @Override
            public void onItemAction(View v, MenuItemHolder.MenuItem item, Object... param) {
                Intent intent = new Intent(getActivity(), MessageListTabActivity.class);
                startActivity(intent);
            }
        };
        prizeClick = new ItemActionListener<MenuItemHolder.MenuItem>() {
            @Override
            public void onItemAction(View v, MenuItemHolder.MenuItem item, Object... param) {
                Intent intent = new Intent(getActivity(), MedalExpActivity.class);
                startActivity(intent);
            }
        };
        reportClick = new ItemActionListener<MenuItemHolder.MenuItem>() {
            @Override
            public void onItemAction(View v, MenuItemHolder.MenuItem item, Object... param) {
                UserDeliverActivity.start(getContext(), -1);
            }
        };
        shareClick = new ItemActionListener<MenuItemHolder.MenuItem>() {
            @Override
            public void onItemAction(View v, MenuItemHolder.MenuItem item, Object... param) {
                // The dialog is created lazily on the first share and then reused. This assumes
                // the host activity is a BaseActivity.
                if (shareDialog == null) {
                    shareDialog = new ShareDialog((BaseActivity) getActivity());
                }
                shareDialog.share(
                        "https://share.example/static/box/hy.html",
                        "荒野行动盒子 示例官方数据助手",
                        "看数据、查战绩、查读资讯、聊趣事，尽在荒野行动盒子");
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_me, container, false);
        View user_detail = rootView.findViewById(R.id.user_detail);
        // userHeader must exist before refreshCredits runs below, because that method binds the
        // header without a null check.
        userHeader = new UserHeaderHolder(user_detail, userHeaderListener);
        View role_manager = rootView.findViewById(R.id.role_manager);
        roleManagerItem = new MenuItemHolder(role_manager, roleManagerClick);
        View message = rootView.findViewById(R.id.message);
        messageItem = new MenuItemHolder(message, messageClick);
        View prize = rootView.findViewById(R.id.prize);
        prizeItem = new MenuItemHolder(prize, prizeClick);
        View myreport = rootView.findViewById(R.id.myreport);
        reportItem = new MenuItemHolder(myreport, reportClick);
        View credit = rootView.findViewById(R.id.credit);
        creditItem = new MenuItemHolder(credit, null);
        View share = rootView.findViewById(R.id.share);
        shareItem = new MenuItemHolder(share, shareClick);

        versionText = (TextView) rootView.findViewById(R.id.version);

        // The refresh helpers bind the role and credit rows, so they run after every holder is
        // constructed. The remaining rows are bound directly with their current models.
        refreshCredits();
        refreshRoleName();
        messageItem.bind(messageMenu);
        prizeItem.bind(prizeMenu);
        reportItem.bind(reportMenu);
        creditItem.bind(creditMenu);
        shareItem.bind(shareMenu);

        refreshUserHeader();
        refreshMessageBadge();
        // Subscribes with request code 102; onDataChanged reacts only to that code.
        AccountLoginManager.getInstance().register(102, this);
        LoginManager.getInstance().addListener(loginListener);
        checkVersion();

        // layoutListener is a field initialised at construction, so it already exists here and the
        // same instance can be removed in onDestroy.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

        versionText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppVersionInfo appVersionInfo = AppVersionInfo.getInstance();
                // The row is clickable only when checkVersion found a new version, and this check
                // repeats that guard.
                if (appVersionInfo.hasNewVersion()) {
                    Intent i = new Intent(getContext(), PopupActivity.class);
                    i.putExtra("type", 5);
                    startActivity(i);
                }
            }
        });

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Each listener registered in onCreate or onCreateView is removed here, symmetrically.
        // This uses rootView, which is set in onCreateView.
        IMManager.getInstance().removeCountListener(this);
        AccountLoginManager.getInstance().unregister(this);

        rootView.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
        LoginManager.getInstance().removeListener(loginListener);

        super.onDestroy();
    }

    @Override
    public void onStart() {
        // Reward tasks reload on every start. The account refresh is skipped once when a login
        // path cleared shouldRefresh, and the flag is re-armed for the next start.
        loadTasks();
        if (shouldRefresh) {
            AccountLoginManager.getInstance().refresh();
        }
        shouldRefresh = true;
        super.onStart();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Becoming visible again always refreshes account data, regardless of shouldRefresh.
        if (!hidden) {
            refreshCredits();
            AccountLoginManager.getInstance().refresh();
            refreshRoleName();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 1 refreshes credits, and result 1 also suppresses the next onStart refresh.
        // Request 2 recreates the activity only if the display mode differs from lastSettingValue,
        // which starts at 0.
        if (requestCode == 1) {
            refreshCredits();
            if (resultCode == 1) {
                shouldRefresh = false;
            }
        } else if (requestCode == 2) {
            int setting = PreferenceUtil.getDisplayMode();
            if (setting != lastSettingValue) {
                lastSettingValue = setting;
                Intent intent = getActivity().getIntent();
                // The extra is written into the activity's own intent before recreate, so the
                // recreated activity receives it.
                intent.putExtra("fragment", 5);
                getActivity().setIntent(intent);
                getActivity().recreate();
            }
        }
    }

    @Override
    public Animation onCreateAnimation(int transit, final boolean enter, int nextAnim) {
        Animation animation;
        // Only custom transitions notify the tab listener. When nextAnim is 0 the default
        // animation is used and no enter callback fires.
        if (nextAnim != 0) {
            animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    if (enter) {
                        // tabListener is notified only at the start of an entering custom
                        // animation.
                        tabListener.onEvent();
                    }
                }

                @Override
                public void onAnimationEnd(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        } else {
            animation = super.onCreateAnimation(transit, enter, nextAnim);
        }
        return animation;
    }

    @Override
    public void onCountChanged(String what, int number) {
        // The arguments are ignored; any count change recomputes both the message badge and the
        // follower badge.
        refreshMessageBadge();
        refreshUserHeader();
    }

    @Override
    public void onDataChanged(int requestCode, Object data, Bundle arguments) {
        // Only code 102, the code used at registration, triggers a credit refresh; other codes are
        // ignored.
        if (requestCode == 102) {
            refreshCredits();
        }
    }

    @Override
    public void onDataEvent(int eventCode, Bundle arguments) {
    }

    private void loadTasks() {
        ApiService.getInstance().api.getMyTasks()
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(this.<ResponseList<TaskItem>>bindToLifecycle())
                .subscribe(new Action1<ResponseList<TaskItem>>() {
                    @Override
                    public void call(ResponseList<TaskItem> response) {
                        List<TaskItem> tasks = response.data;
                        if (tasks != null) {
                            int cnt = 0;
                            for (TaskItem item : tasks) {
                                // Only tasks with status 2 are counted. For statuses [2, 1, 2],
                                // cnt is 2 and the hint becomes "2个福利待领取".
                                if (item.status == 2) {
                                    cnt++;
                                }
                            }
                            if (cnt > 0) {
                                prizeMenu.hint = String.format("%d个福利待领取", cnt);
                            } else {
                                // With no matching task the hint is cleared. A null task list
                                // leaves the previous hint and binding unchanged.
                                prizeMenu.hint = null;
                            }
                            prizeItem.bind(prizeMenu);
                        }
                    }
                }, new Action1<Throwable>() {
                    // Load errors are swallowed, so the rewards row keeps its last hint.
                    @Override
                    public void call(Throwable throwable) {
                    }
                });
    }

    private void checkVersion() {
        ApiService.getInstance().api.getLatestReleaseWithPackage(
                AppVersionInfo.getInstance().product,
                AppContext.getInstance().getPackageName())
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(this.<Response>bindToLifecycle())
                .subscribe(new Action1<Response>() {
                    @Override
                    public void call(Response response) {
                        // The old code is captured before it is overwritten, so the comparison
                        // below can detect a changed latest version.
                        int current_code = AppVersionInfo.getInstance().latestVersionCode;
                        Integer version_code = (Integer) response.getAdditionalProperties("latest_version_code");
                        // The version code is kept when the field is absent. The name, URL and
                        // message are overwritten even with null.
                        if (version_code != null) {
                            AppVersionInfo.getInstance().latestVersionCode = version_code;
                        }
                        AppVersionInfo.getInstance().latestVersionName = (String) response.getAdditionalProperties("latest_version_name");
                        Boolean need_update = (Boolean) response.getAdditionalProperties("need_update");
                        // Missing booleans default to false and a missing size to 0.
                        AppVersionInfo.getInstance().needUpdate = need_update == null ? false : need_update;
                        AppVersionInfo.getInstance().updateUrl = (String) response.getAdditionalProperties("update_url");
                        AppVersionInfo.getInstance().updateMessage = (String) response.getAdditionalProperties("update_msg");
                        Integer size = (Integer) response.getAdditionalProperties("size");
                        AppVersionInfo.getInstance().packageSize = size == null ? (long) 0 : size;
                        Boolean no_disturb = (Boolean) response.getAdditionalProperties("no_disturb");
                        AppVersionInfo.getInstance().noDisturb = no_disturb == null ? false : no_disturb;
                        // When the latest version changed and an update task exists, the earlier
                        // download is marked as not done, so the new package must be fetched
                        // again.
                        if (current_code != AppVersionInfo.getInstance().latestVersionCode && GameDownloadManager.getInstance().appUpdateTask != null) {
                            AppVersionInfo.getInstance().setDownloaded(false);
                        }

                        // The version line becomes visible only after a successful response; on
                        // error it keeps its layout state.
                        versionText.setVisibility(View.VISIBLE);
                        if (!AppVersionInfo.getInstance().hasNewVersion()) {
                            versionText.setText("当前版本:" + AppVersionInfo.getInstance().latestVersionName);
                            versionText.setClickable(false);
                        } else {
                            versionText.setText("有新版本,点击更新");
                            versionText.setClickable(true);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {

                    }
                });
    }

    private void refreshMessageBadge() {
        // The badge is the sum of unread messages and unread comments, for example 3 + 2 = 5.
        messageMenu.badge = IMManager.getInstance().getUnreadMessageCount() + IMManager.getInstance().getUnreadCommentCount();
        // The holder is absent before onCreateView, so the model is updated first and bound once a
        // view exists.
        if (messageItem != null) {
            messageItem.bind(messageMenu);
        }
    }

    private void refreshUserHeader() {
        if (userHeader != null) {
            userHeader.setFollowerBadge(IMManager.getInstance().getFollowerBadge());
        }
    }

    private void refreshRoleName() {
        BindRoleInfo role = AccountLoginManager.getInstance().getRoleData().getBindRoleInfo();
        // With no bound role the hint is null, and the row shows none.
        String roleName = role == null ? null : role.roleName;
        roleManagerMenu.hint = roleName;
        roleManagerItem.bind(roleManagerMenu);
    }

    private void refreshCredits() {
        // Guests get no update, so the credit row and header keep their last binding. For 120
        // credits the hint reads "120Yo币".
        if (AccountManager.isLoggedIn()) {
            creditMenu.hint = AccountManager.getUser().credits + "Yo币";
            creditItem.bind(creditMenu);
            userHeader.bind(AccountManager.getUser());
        }
    }

    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // On every layout pass while the fragment is visible, the soft keyboard is hidden for
            // this window.
            if (isVisible()) {
                InputMethodManager im = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                im.hideSoftInputFromWindow(rootView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    };

    /**
     * Starts true so the first onStart refreshes account data. Login paths set it false to skip
     * exactly one refresh, and onStart sets it back to true.
     */
    private boolean shouldRefresh = true;
}
