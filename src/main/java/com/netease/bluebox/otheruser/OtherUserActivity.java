/*
 * Profile screen for a user: either another person, or the signed-in user when the uid extra is
 * missing or matches the current account. onCreate stacks the sections into one vlayout
 * DelegateAdapter in a fixed order: game scores under a user header, the user detail block with an
 * album header, the three latest posts and the three latest comments, plus, for other users, a
 * blank placeholder shown only when posts and comments are both empty. Each section loads on its
 * own and reports back through onEvent, which copies user data into the header, tracks empty
 * sections and copies role names to the clipboard. The own profile adds an edit button and
 * shortcut cards for uploading photos and posting, and closes itself on logout or login; other
 * profiles get a menu with a report dialog. Flags set when leaving for the album or the post
 * editor make onResume reload that data on return.
 */
package com.netease.bluebox.otheruser;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.android.vlayout.VirtualLayoutManager;
import com.jakewharton.rxbinding.view.RxView;
import com.netease.bluebox.R;
import com.netease.bluebox.activity.EditAvatarActivity;
import com.netease.bluebox.album.AlbumActivity;
import com.netease.bluebox.data.User;
import com.netease.bluebox.data.source.UserDataSource;
import com.netease.bluebox.domain.model.CommentInfo;
import com.netease.bluebox.score.bean.OverallGameScore;
import com.netease.bluebox.usercomments.UserCommentActivity;
import com.netease.bluebox.userthreads.UserThreadsActivity;
import com.netease.bluebox.view.KzTextView;
import com.netease.ypw.android.business.activity.SecondaryBaseActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

import unnamed.AccountManager;
import unnamed.ActivityErrorReporter;
import unnamed.ViewComponent;
import unnamed.VectorDrawableUtils;
import unnamed.BlankAdapter;
import com.alibaba.android.vlayout.DelegateAdapter;
import com.alibaba.android.vlayout.layout.LinearLayoutHelper;
import unnamed.CommentList;
import unnamed.CommentsConfig;
import unnamed.CommentsDataSource;
import unnamed.CommentsLoader;
import unnamed.CommonDialog;
import unnamed.CommonUtils;
import unnamed.ItemActionListener;
import unnamed.AccountLoginManager;
import unnamed.OtherScoreModel;
import unnamed.CreateThreadPresenterImpl;
import unnamed.ThreadPostFragment;
import unnamed.PostsModel;
import unnamed.PostsLoader;
import unnamed.PostsSection;
import unnamed.RemoteUserDataSource;
import unnamed.SimpleDataSource;
import unnamed.ScoreSectionAdapter;
import unnamed.SectionHeader;
import unnamed.SectionHeaderInfo;
import unnamed.SelfScoreModel;
import unnamed.ShortcutCard;
import unnamed.ShortcutCardInfo;
import unnamed.ToastUtils;
import unnamed.UserDetailPresenter;
import unnamed.UserHeaderPresenter;
import unnamed.UserInfoPresenter;

/**
 * 其他用户的主页
 */
public class OtherUserActivity extends SecondaryBaseActivity
        implements AppBarLayout.OnOffsetChangedListener, ViewComponent.OnEventListener {

    /**
     * The id travels as the uid extra, which onCreate reads back with -1 as its default.
     */
    public static void start(Context context, int uid) {
        Intent intent = new Intent(context, OtherUserActivity.class);
        intent.putExtra("uid", uid);
        context.startActivity(intent);
    }

    private int userId;
    private boolean isSelf;
    private RecyclerView recyclerView;
    private VirtualLayoutManager layoutManager; //使用vlayout统一管理列表布局
    private DelegateAdapter delegateAdapter; //把item依次merge显示
    private AppBarLayout appBarLayout;
    /**
     * True while the toolbar uses invert-tinted icons over the expanded header; onOffsetChanged
     * flips it so icons are re-tinted only when the threshold is crossed.
     */
    private boolean lightToolbar = true;
    private UserHeaderPresenter userHeader;
    private ScoreSectionAdapter<OverallGameScore> scorePresenter;
    private SimpleDataSource<OverallGameScore> scoreModel;
    private CommentList commentList;
    private CommentsLoader<CommentInfo> commentsLoader;
    private AccountLoginManager.AccountListener backListener;
    private UserDetailPresenter userDetailPresenter;
    private UserInfoPresenter userInfoPresenter;
    private PostsSection postsSection;
    private PostsLoader postsLoader;
    private BlankAdapter blankAdapter;
    private UserDataSource userDataSource;
    private ThreadPostFragment postPublisher;

    /**
     * The placeholder shows only when both of these are true; each is recomputed in onEvent after
     * its section finishes loading.
     */
    private boolean postsEmpty = false;
    private boolean commentsEmpty = false;
    /**
     * Set before leaving for the post editor or the album; onResume consumes each flag once and
     * clears it.
     */
    private boolean pendingPostsRefresh = false;
    private boolean pendingInfoRefresh = false;

    @Override
    public String getScreenName() {
        return "OtherUser";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        traceMode = 0;
        // Passing null means the base class never restores saved state, so the screen is always
        // rebuilt from the intent.
        super.onCreate(null);
        userId = getIntent().getIntExtra("uid", -1);
        // -1 means the intent had no uid, and the current user's id takes its place, so the screen
        // shows the viewer's own profile.
        if (userId == -1) {
            userId = AccountManager.getCurrentUserId();
        }
        // isSelf decides the toolbar buttons, the score model, both shortcut cards, the post
        // publisher and whether the blank placeholder exists.
        isSelf = AccountManager.isCurrentUserId(userId);
        setContentView(R.layout.activity_otheruser);

        if (isSelf) {
            //编辑
            initAppBar(R.id.appbar,
                    VectorDrawableUtils.getTintedVector(R.drawable.icon_72_goback, R.color.ColorIconInvert),
                    "", null, null, VectorDrawableUtils.getTintedVector(R.drawable.icon_72_edit, R.color.ColorIconInvert), null);
            appBarBtn3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openEditAvatar();
                }
            });
            // While the own profile is open, a logout or a successful login closes it; the
            // listener is removed in onDestroy.
            backListener = new AccountLoginManager.AccountListenerAdapter() {
                @Override
                public void onLogout() {
                    onBackPressed();
                }

                @Override
                public void onSuccess() {
                    onBackPressed();
                }
            };
            AccountLoginManager.getInstance().addListener(backListener);
        } else {
            //举报
            initAppBar(R.id.appbar,
                    VectorDrawableUtils.getTintedVector(R.drawable.icon_72_goback, R.color.ColorIconInvert),
                    "", null, null, null,null);
            showMoreMenu();
        }
        // The toolbar starts transparent with invert-tinted icons so it sits over the expanded
        // header; onOffsetChanged changes the tint once the header collapses.
        appBarLine.setVisibility(View.GONE);
        appBar.setBackgroundColor(Color.TRANSPARENT);

        appBarIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        appBarLayout = (AppBarLayout) findViewById(R.id.appbarlayout);
        appBarLayout.addOnOffsetChangedListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        layoutManager = new VirtualLayoutManager(this);
        delegateAdapter = new DelegateAdapter(layoutManager);
        recyclerView.setLayoutManager(layoutManager);

        ItemActionListener openAlbum = new ItemActionListener() {
            @Override
            public void onItemAction(View view, Object data, Object... position) {
                // The flag makes onResume reload user info after the album screen returns, so
                // album changes show up here.
                pendingInfoRefresh = true;
                if (isSelf) {
                    AlbumActivity.start(OtherUserActivity.this);
                } else {
                    AlbumActivity.start(OtherUserActivity.this, userId);
                }
            }
        };
        SectionHeader albumHeader = new SectionHeader(
                new SectionHeaderInfo.Title("相册", "", true), openAlbum);

        ShortcutCard shortcutCard = null;
        if (isSelf) {
            ShortcutCardInfo.Listener click = new ShortcutCardInfo.Listener() {
                @Override
                public void onClick(View v) {
                    pendingInfoRefresh = true;
                    AlbumActivity.start(OtherUserActivity.this);
                }
            };
            ShortcutCardInfo info = new ShortcutCardInfo.Text(
                    "相册",
                    "来9张相片，让大家更了解我~",
                    "去上传", true);
            shortcutCard = new ShortcutCard(info, click);
            LinearLayoutHelper style = new LinearLayoutHelper();
            style.setMarginBottom(CommonUtils.dpToPx(12));
            shortcutCard.setStyle(style);
        }
        userDataSource = new RemoteUserDataSource();
        // The detail presenter owns the album header and, on the own profile, the upload shortcut
        // card; it reports the loaded User to onEvent as event 0.
        userDetailPresenter = new UserDetailPresenter(this, albumHeader, shortcutCard);
        userDetailPresenter.setEventListener(this);
        View detailView = findViewById(R.id.user_detail);
        userDetailPresenter.bindView(detailView);
        userInfoPresenter = new UserInfoPresenter(
                userDetailPresenter,
                userId,
                userDataSource);

        // UserInfoPresenter fills the detail presenter; when that presenter sends event 0, onEvent
        // copies avatar, nickname and user type into userHeader.
        userInfoPresenter.load();

        //战绩
        SectionHeader scoreListHeader = new SectionHeader(new SectionHeaderInfo.Title("战绩", "", false), null);
        scoreListHeader.setSpacing(0);
        // The own profile uses SelfScoreModel with no id, while other profiles use OtherScoreModel
        // keyed by userId.
        if (isSelf) {
            scoreModel = new SelfScoreModel();
        } else {
            scoreModel = new OtherScoreModel(userId);
        }
        userHeader = new UserHeaderPresenter(new ActivityErrorReporter(this), scoreListHeader, false);
        // The header starts without data; onEvent sets this from whether event 0 carried a
        // non-null object.
        userHeader.setHasData(false);
        userHeader.setEventListener(this);
        LinearLayoutHelper scoreStyle = new LinearLayoutHelper();
        int padding = CommonUtils.dpToPx(12);
        // The score card gets 12 dp of padding on all four sides and no elevation.
        scoreStyle.setPadding(padding, padding, padding, padding);
        scoreStyle.setElevation(0);
        userHeader.setCardStyle(scoreStyle);
        scorePresenter = new ScoreSectionAdapter<>(userHeader, scoreModel);
        // The order of adapters sets the order on screen: scores, details, posts, comments and,
        // for other users, the blank placeholder.
        delegateAdapter.addAdapters(userHeader.getAdapter());
        scorePresenter.load();

        delegateAdapter.addAdapters(userDetailPresenter.getAdapter());

        //帖子
        ItemActionListener openThreads = new ItemActionListener() {
            @Override
            public void onItemAction(View view, Object data, Object... position) {
                UserThreadsActivity.start(view.getContext(), userId);
            }
        };
        SectionHeader postsHeader = new SectionHeader(new SectionHeaderInfo.Title("帖子", "", true), openThreads);
        ShortcutCard postsShortcut = null;
        if (isSelf) {
            // The publisher exists only on the own profile; it is attached to the list and gets a
            // CreateThreadPresenterImpl as its listener.
            postPublisher = new ThreadPostFragment();
            postPublisher.attachView(recyclerView);
            postPublisher.addListener(new CreateThreadPresenterImpl(postPublisher, -1));
            ShortcutCardInfo.Listener postClick = new ShortcutCardInfo.Listener() {
                @Override
                public void onClick(View v) {
                    // The posts reload is deferred to onResume, so the section refreshes after the
                    // editor closes.
                    pendingPostsRefresh = true;
                    postPublisher.refresh();
                }
            };
            ShortcutCardInfo postInfo = new ShortcutCardInfo.Text(
                    "帖子",
                    "多多发帖，快快涨粉(/≧▽≦/)",
                    "去发帖", false);
            postsShortcut = new ShortcutCard(postInfo, postClick);
            LinearLayoutHelper postShortcutStyle = new LinearLayoutHelper();
            postShortcutStyle.setMarginBottom(CommonUtils.dpToPx(12));
            postsShortcut.setStyle(postShortcutStyle);
        }
        postsSection = new PostsSection(this, postsHeader, postsShortcut, "OtherUser");
        postsLoader = new PostsLoader(postsSection, new PostsModel(), userId);
        // Only three posts appear here; the header opens UserThreadsActivity for the full list.
        postsLoader.setPageSize(3);
        postsSection.setEventListener(this);
        postsLoader.load();
        delegateAdapter.addAdapters(postsSection.getAdapter());

        //评论
        ItemActionListener showMore = new ItemActionListener() {
            @Override
            public void onItemAction(View view, Object data, Object... position) {
                UserCommentActivity.start(view.getContext(), userId);
            }
        };
        CommentsConfig config = new CommentsConfig();
        SectionHeader commentsHeader = new SectionHeader(new SectionHeaderInfo.Title("评论", "", true), showMore);

        commentList = new CommentList(new ActivityErrorReporter(this), config, commentsHeader,
                                      null, null);
        commentsLoader = new CommentsLoader<>(commentList, new CommentsDataSource(userId));
        // Only three comments appear here; the header opens UserCommentActivity for the rest.
        commentsLoader.setPageSize(3);
        commentList.setEventListener(this);
        commentsLoader.load();

        delegateAdapter.addAdapters(commentList.getAdapter());

        if (!isSelf) {
            // The placeholder exists only for other users and stays hidden until posts and
            // comments are both empty; on the own profile blankAdapter stays null and
            // updateBlankVisibility does nothing.
            blankAdapter = new BlankAdapter() {
                @Override
                public RecyclerView.ViewHolder onCreateBlankHolder(ViewGroup parent, int viewType) {
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.other_user_blank, parent, false);
                    return new BlankHolder(view);
                }
            };
            blankAdapter.setBlankVisible(false);
            delegateAdapter.addAdapter(blankAdapter);
        }

        recyclerView.setAdapter(delegateAdapter);
    }

    /**
     * Builds the report dialog from dialog_report. Both buttons dismiss it, and only the positive
     * button sends the typed reason through userInfoPresenter.reportUser.
     */
    private void showReportDialog() {
        final CommonDialog.Builder builder = new CommonDialog.Builder(this);
        View contentView = LayoutInflater.from(this).inflate(R.layout.dialog_report, null);
        builder.setView(contentView);
        builder.setCancelable(true);
        final CommonDialog dialog = builder.create();
        final View positiveButton = contentView.findViewById(R.id.dialog_positive_btn);
        final View negativeButton = contentView.findViewById(R.id.dialog_negative_btn);
        final EditText descInput = (EditText) contentView.findViewById(R.id.desc);
        ((TextView) contentView.findViewById(R.id.title)).setText("举报用户");
        ((TextView) contentView.findViewById(R.id.reason)).setText("请写下你的举报理由，我们将在24小时内处理。");
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (v == positiveButton && userInfoPresenter != null) {
                    userInfoPresenter.reportUser(descInput.getText().toString());
                }
            }
        };
        positiveButton.setOnClickListener(clickListener);
        negativeButton.setOnClickListener(clickListener);
        dialog.show();
    }

    /**
     * Turns the third toolbar button into an overflow menu, used only on other users' profiles.
     * Clicks are throttled to the first one per 500 ms, so quick repeat taps open one popup, and
     * the stream is composed with bindToLifecycle.
     */
    private void showMoreMenu() {
        appBarBtn3.setVisibility(View.VISIBLE);
        appBarImg3.setImageDrawable(VectorDrawableUtils.getTintedVector(R.drawable.icon_72_more, R.color.ColorIconInvert));
        RxView.clicks(appBarImg3)
                .throttleFirst(500, TimeUnit.MILLISECONDS)
                .compose(bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Void>() {
                    @Override
                    public void call(Void aVoid) {
                        android.view.WindowManager.LayoutParams lp = getWindow().getAttributes();
                        // Sets the window alpha to 0.4 while the popup is open; the dismiss
                        // listener sets it back to 1.
                        lp.alpha = 0.4f;
                        getWindow().setAttributes(lp);
                        View view = LayoutInflater.from(appBarImg3.getContext()).inflate(R.layout.menu_lists, null);
                        final PopupWindow popup = new PopupWindow(view,
                                CommonUtils.dpToPx(116), ViewGroup.LayoutParams.WRAP_CONTENT);
                        // Focusable and outside-touchable with a non-null background, the popup
                        // closes on a tap outside, and that runs the dismiss listener that
                        // restores the window alpha.
                        popup.setFocusable(true);
                        popup.setOutsideTouchable(true);
                        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                        // titles and listeners are parallel lists matched by index in MenuAdapter;
                        // here they hold the single report entry.
                        List<String> titles = new ArrayList<>();
                        List<View.OnClickListener> listeners = new ArrayList<>();
                        titles.add("举报");
                        listeners.add(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                popup.dismiss();
                                showReportDialog();
                            }
                        });
                        ListView listView = (ListView) view.findViewById(R.id.list);
                        MenuAdapter adapter = new MenuAdapter(titles, listeners);
                        listView.setAdapter(adapter);

                        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                            @Override
                            public void onDismiss() {
                                android.view.WindowManager.LayoutParams lp = getWindow().getAttributes();
                                lp.alpha = 1f;
                                getWindow().setAttributes(lp);
                            }
                        });
                        // The showAsDropDown overload that takes a gravity exists only from
                        // KitKat, so older versions use the default alignment under the anchor.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            popup.showAsDropDown(appBarImg3, 0, 0, Gravity.RIGHT);
                        } else {
                            popup.showAsDropDown(appBarImg3);
                        }
                    }
                });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each pending flag triggers a single refresh on returning to this screen and is then
        // cleared, so later resumes do not reload again.
        if (pendingPostsRefresh && postsLoader != null) {
            postsLoader.refresh();
            pendingPostsRefresh = false;
        }
        if (pendingInfoRefresh && userInfoPresenter != null) {
            userInfoPresenter.refresh();
            pendingInfoRefresh = false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1: request code used when opening EditAvatarActivity
        if (requestCode == 1 && isSelf) {
            // The result code is not checked; after any return from editing, the info presenter is
            // pointed at the current account id again.
            userInfoPresenter.updateUid(AccountManager.getCurrentUserId());
        }
    }

    //viewoffset为0时完全展开，为负数时上移
    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int viewOffset) {
        // The right-hand icon is edit on the own profile and more otherwise, and it is re-tinted
        // together with the back icon.
        int defaultSrc = R.drawable.icon_72_edit;
        if (!isSelf) {
            defaultSrc = R.drawable.icon_72_more;
        }
        // The threshold is -150 px. At offset -200 with the light toolbar, icons switch to the
        // secondary tint and the nickname shows if the user is loaded; at -100 with the dark
        // toolbar, the invert tint returns and the title clears. The lightToolbar check makes each
        // switch run once per crossing and not on every offset change.
        if (viewOffset < -150 && lightToolbar) {
            lightToolbar = false;
            appBarIcon.setImageDrawable(VectorDrawableUtils.getTintedVector(R.drawable.icon_72_goback, R.color.ColorIconSecondary));
            appBarImg3.setImageDrawable(VectorDrawableUtils.getTintedVector(defaultSrc, R.color.ColorIconSecondary));
            appBarTitle.setTextColor(getResources().getColor(R.color.ColorTextToolBar));
            if (userInfoPresenter.getUser() != null) {
                appBarTitle.setText(userInfoPresenter.getUser().nickname);
            }
        }
        if (viewOffset >= -150 && !lightToolbar) {
            lightToolbar = true;
            appBarIcon.setImageDrawable(VectorDrawableUtils.getTintedVector(R.drawable.icon_72_goback, R.color.ColorIconInvert));
            appBarImg3.setImageDrawable(VectorDrawableUtils.getTintedVector(defaultSrc, R.color.ColorIconInvert));
            appBarTitle.setTextColor(getResources().getColor(R.color.ColorTextMedalToolBar));
            appBarTitle.setText(null);
        }
    }

    @Override
    protected void onDestroy() {
        userInfoPresenter.release();
        // backListener is null on other users' profiles, where it was never added.
        AccountLoginManager.getInstance().removeListener(backListener);
        super.onDestroy();
    }

    @Override
    public void onEvent(int event, Object subject, Object object) {
        // For comments and posts, events 0 and 2 recompute whether that section holds no items
        // from its loader's count, then update the placeholder.
        if (subject == commentList) {
            if (event == 0 || event == 2) {
                commentsEmpty = commentsLoader.getCount() == 0;
                updateBlankVisibility();
            }
        } else if (subject == postsSection) {
            if (event == 0 || event == 2) {
                postsEmpty = postsLoader.getCount() == 0;
                updateBlankVisibility();
            }
        } else if (subject == userDetailPresenter) {
            if (event == 0) {
                User user = (User) object;
                if (user != null) {
                    // Copies the loaded user into the score header, so it shows the avatar,
                    // nickname and user type.
                    userHeader.updateUser(user.avatar, user.nickname, user.userType);
                }
            }
        } else if (subject == userHeader) {
            if (event == 0) {
                userHeader.setHasData(object != null);
            } else if (event == 3) {
                // Event 3 carries an OverallGameScore; its role name goes to the clipboard and a
                // toast confirms the copy.
                ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                OverallGameScore score = (OverallGameScore) object;
                cm.setText(score.roleName);
                ToastUtils.show(OtherUserActivity.this, "已复制到剪贴板");
            }
        }
    }

    /**
     * The placeholder shows only when posts and comments are both empty; with blankAdapter null on
     * the own profile, nothing happens.
     */
    private void updateBlankVisibility() {
        if (blankAdapter != null) {
            blankAdapter.setBlankVisible(commentsEmpty && postsEmpty);
        }
    }

    private void openEditAvatar() {
        // Request code 1 links the result back to onActivityResult; nothing opens when the user is
        // not logged in.
        if (AccountManager.isLoggedIn()) {
            startActivityForResult(new Intent(this, EditAvatarActivity.class), 1);
        }
    }

    /**
     * Menu rows built from parallel lists: row i shows titles[i] and runs clickListeners[i], so
     * both lists need the same length. Each getView call creates a new centered text view 40 dp
     * tall, with color and size taken from resources.
     */
    static class MenuAdapter extends BaseAdapter {

        List<String> titles;
        List<View.OnClickListener> clickListeners;

        private MenuAdapter(List<String> titles, List<View.OnClickListener> clickListener) {
            super();
            this.titles = titles;
            this.clickListeners = clickListener;
        }

        @Override
        public int getCount() {
            // A null titles list gives an empty menu; the count follows titles only.
            return titles == null ? 0 : titles.size();
        }

        @Override
        public Object getItem(int position) {
            return titles.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            KzTextView textView = new KzTextView(parent.getContext());
            textView.setGravity(Gravity.CENTER);
            textView.setTextColor(textView.getResources().getColor(R.color.ColorBodyL));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView.getResources().getDimensionPixelSize(R.dimen.SizeBodyL));
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, CommonUtils.dpToPx(40));
            textView.setLayoutParams(params);
            textView.setText(titles.get(position));
            textView.setOnClickListener(clickListeners.get(position));
            return textView;
        }
    }

}
