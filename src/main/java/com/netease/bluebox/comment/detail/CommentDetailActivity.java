/*
 * Shows one root comment with its paged replies, plus a bottom input bar with an emoji panel for
 * posting a reply. onCreate reads the launch extras, builds a CommentDetailPresenter and stacks
 * two CommentListAdapters (root, then replies) in one DelegateAdapter before starting the
 * presenter. The presenter answers through the callback view, whose methods update comment,
 * commentMap/commentItems, totalCount and permission and then rebuild both adapters with
 * refreshList. A post goes from the post button through sendAction, throttled to one event per 500
 * ms, to presenter.addReply. Most switches between keyboard, emoji panel and idle input go through
 * setInputMode.
 */
package com.netease.bluebox.comment.detail;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.android.vlayout.VirtualLayoutManager;
import com.netease.bluebox.AppContext;
import com.netease.bluebox.R;
import com.netease.bluebox.activity.SecondaryBaseActivity;
import com.netease.bluebox.data.User;
import com.netease.bluebox.domain.model.CommentInfo;
import com.netease.bluebox.emoji.KzEmojiGridFragment;
import com.netease.bluebox.im.input.EmojiPanel;
import com.netease.bluebox.view.LoadingView;
import com.netease.bluebox.view.ViewPagerIndicator;
import com.netease.bluebox.view.XRecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import rx.functions.Action1;

import unnamed.CommentDetailPresenter;
import unnamed.CommentListAdapter;
import unnamed.CommentListContract;
import unnamed.CommentViewHolder;
import unnamed.MessageCallback;
import unnamed.AccountManager;
import unnamed.DialogHelper;
import unnamed.GroupInfo;
import unnamed.Emoticon;
import unnamed.FaceEmoticons;
import unnamed.MoodEmoticons;
import unnamed.SubscriptionGroup;
import unnamed.VectorDrawableUtils;
import unnamed.DeepLinkHandler;
import unnamed.CommonUtils;
import unnamed.Logger;
import unnamed.ToastUtils;
import unnamed.Flags;
import unnamed.ErrorReporter;
import com.alibaba.android.vlayout.DelegateAdapter;
import com.alibaba.android.vlayout.layout.LinearLayoutHelper;

/**
 * 评论详情页
 */
public class CommentDetailActivity extends SecondaryBaseActivity implements KzEmojiGridFragment.OnEmojiSelectedListener {

    /**
     * Read from extra "ti" and handed to the presenter with targetId and targetName; -1 when the
     * extra is missing.
     */
    private int targetType = -1;
    private String title;
    private String linkUrl;

    /**
     * Root comment drawn at the top. Set by showComment and set back to null when it is deleted,
     * after which refreshList builds two empty lists.
     */
    private CommentInfo comment;
    private int targetId = -1;
    private String targetName = "";

    private ImageView emojiButton;
    private EditText bottomEdit;
    private TextView postButton;
    private View emojiLayout;
    private View bottomBar;
    private ViewPager emojiPager;

    private ViewPagerIndicator emojiIndicator;
    private XRecyclerView commentList;

    private LoadingView replyLoadingView;

    /**
     * User id the next reply is addressed to; -1 means none, and the send subscriber then falls
     * back to the root author's id. Filled from extra "rui" or by setReplyTarget.
     */
    private int replyToUserId = -1;
    private String replyToNickname = null;
    /**
     * Set after a like, a delete or a successful post. onBackPressed then returns result code 11
     * carrying targetId.
     */
    private boolean changed = false;

    /**
     * Handles the what == 1 message that setInputMode posts 250 ms after hiding the keyboard, so
     * the emoji panel is shown only after that delay.
     */
    private Handler emojiHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                emojiLayout.setVisibility(View.VISIBLE);
            }
        };
    };
    private CommentDetailPresenter presenter;

    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v == appBarIcon) {
                onBackPressed();
            } else if (v == postButton) {
                // Checks run in order: a formal account, then a loaded permission, then the group
                // flag, then non-blank text. Only when all pass is the text stored in replyContent
                // and sendAction dispatched. While permission is still null, a tap does nothing.
                if (!AccountManager.isFormalAccount()) {
                    DialogHelper.showLoginRequiredDialog(CommentDetailActivity.this);
                    return;
                }

                if (permission != null) {
                    if (!Flags.hasFlags(permission.rights, Flags.FLAG_GROUP)) {
                        // 133 is the request code that onActivityResult matches to reload the
                        // permission after the join flow returns.
                        DialogHelper.showJoinTeamDialog(CommentDetailActivity.this, permission.gid, 133);
                    } else {
                        String text = getInputText();
                        if (text.trim().length() == 0) {
                            ToastUtils.showError((Activity) v.getContext(), "请输入有效的评论");
                        } else {
                            replyContent = text;
                            sendAction.dispatch();
                        }
                    }
                }
            } else if (v == emojiButton) {
                // Keeps reply mode and flips the emoji panel against its current state.
                setInputMode(true, !emojiShown, bottomEdit);
            }
        }
    };

    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {

            // do nothing
        }

        @Override
        public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

            // do nothing
        }

        @Override
        public void afterTextChanged(final Editable s) {
            // getInputText trims, so input such as "   " yields "" and the post button stays
            // disabled.
            if (s.toString().length() == 0) {
                postButton.setEnabled(false);
            } else {
                final String text = getInputText();
                postButton.setEnabled(text.trim().length() > 0);
            }
        }

    };

    /**
     * Vertical scroll in pixels summed since the last change of direction. It is reset on a
     * touch-up in the edit box and in setReplyTarget. Once its magnitude passes 34 the input
     * collapses.
     */
    private int scrollOffset = 0;

    private View.OnTouchListener touchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Lifting a finger on the edit box enters reply mode with the keyboard and no emoji
            // panel. Returning false lets the EditText still handle the touch itself.
            if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_UP) {
                scrollOffset = 0;
                setInputMode(true, false, (EditText) v);
            }
            return false;
        }
    };

    /**
     * Replies keyed by id in insertion order. Putting an id that is already present replaces the
     * value but keeps its first position, so duplicates across pages collapse to one entry.
     * commentItems is rebuilt from the values after each change.
     */
    private Map<Integer, CommentInfo> commentMap = new LinkedHashMap();
    private List<CommentInfo> commentItems = new ArrayList();
    /**
     * Total reply count from the presenter, shown to items through getItemCount. A local delete
     * decrements it without asking the presenter.
     */
    private int totalCount = 0;
    private int selectedPosition = -1; // 当前点击的排序选项

    /**
     * Group info from showExtra; null until then. Its rights gate posting and reply targeting, and
     * its displayMode decides whether the bottom bar is shown.
     */
    private GroupInfo permission;
    /**
     * Shared with the presenter and with item views through getSource. onCodeValue turns a numeric
     * value into a message and goes through the same path.
     */
    MessageCallback errorHandler = new ErrorReporter() {

        @Override
        public void onCodeValue(int code, int value) {
            onCodeMessage(code, getMessageFor(value));
        }

        @Override
        public void onCodeMessage(final int code, String errMsg) {
            // An empty message is ignored. Code 101 puts the error into the reply loading view,
            // where a tap retries loadComment. Any other code shows a toast, and once it is
            // dismissed handleResultCode decides whether to leave the page.
            if (!TextUtils.isEmpty(errMsg)) {
                if (code == 101) {
                    replyLoadingView.showDefaultError();
                    replyLoadingView.setErrorText(errMsg);
                    replyLoadingView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            presenter.loadComment();
                        }
                    });
                } else {
                    ToastUtils.showError(CommentDetailActivity.this, errMsg, new ToastUtils.DialogCallback() {
                        @Override
                        public void onDismiss() {
                            handleResultCode(code);
                        }
                    });
                }
            }
        }
    };
    SubscriptionGroup sendAction = new SubscriptionGroup();
    private CommentListAdapter commentAdapter;
    private CommentListAdapter replyAdapter;

    /**
     * Reads the extras written by launch and launchReply. Missing int extras default to -1.
     * isReplying becomes true exactly when a reply user id was passed.
     */
    private void readIntent() {
        Intent intent = getIntent();
        targetId = intent.getIntExtra("i", -1);
        targetName = intent.getStringExtra("t");
        targetType = intent.getIntExtra("ti", -1);
        linkUrl = intent.getStringExtra("u");
        replyToUserId = intent.getIntExtra("rui", -1);
        replyToNickname = intent.getStringExtra("run");
        title = intent.getStringExtra("tt");

        isReplying = replyToUserId != -1;
    }

    private void handleResultCode(int code) {
        // Codes 103, 104 and 105 keep the page open. Any other code closes it through
        // onBackPressed, which also sets the result when something changed.
        switch (code) {
            case 103:
            case 104:
            case 105:
                break;
            default:
                onBackPressed();
                break;
        }
    }

    public static void launch(Context current, String title, String targetId, int targetType, int resId, User toUser) {
        // Starts the page for a result with request code 101, which is also stored as extra
        // "requestCode"; current is cast to Activity. The string targetId goes into "t" and is
        // read back as targetName, while resId goes into "i" and is read back as targetId. A null
        // toUser leaves the reply target extras out.
        Intent intent = new Intent(current, CommentDetailActivity.class);
        intent.putExtra("i", resId);
        intent.putExtra("t", targetId);
        intent.putExtra("ti", targetType);
        if (toUser != null) {
            intent.putExtra("rui", toUser.id);
            intent.putExtra("run", toUser.nickname);
        }
        intent.putExtra("tt", title);
        intent.putExtra("requestCode", 101);
        ((Activity)current).startActivityForResult(intent, 101);
    }

    /**
     * 回复详情页
     */
    public static void launchReply(Context context, String title, String imageUri, String targetId, int targetType, int resId, User toUser) {
        // Unlike launch, this uses startActivity, so no result comes back. imageUri goes into "u",
        // which readIntent stores in linkUrl; a non-empty value enables the app-bar link button.
        Intent intent = new Intent(context, CommentDetailActivity.class);
        intent.putExtra("i", resId);
        intent.putExtra("t", targetId);
        intent.putExtra("ti", targetType);
        intent.putExtra("tt", title);
        intent.putExtra("u", imageUri);

        if (toUser != null) {
            intent.putExtra("rui", toUser.id);
            intent.putExtra("run", toUser.nickname);
        }
        context.startActivity(intent);
    }

    /**
     * 刷新评论列表
     */
    private void refreshList(boolean force) {
        // Builds fresh item lists on every call. The root item uses view type 9 when
        // comment.version <= 1 and 6 otherwise, so version 2 gives 6. Replies add a type-7 header
        // that carries selectedPosition, then one type-8 item per reply in commentItems order.
        // With no root, both adapters receive empty lists.
        List<CommentListAdapter.CommentItem> commentList = new ArrayList<>();
        List<CommentListAdapter.CommentItem> replyList = new ArrayList<>();
        if (comment != null) {
            int viewType;
            if (comment.version <= 1) {
                viewType = 9;
            } else {
                viewType = 6;
            }
            CommentListAdapter.CommentItem detail = new CommentListAdapter.CommentItem(viewType, 2, comment, comment.id, permission);
            commentList.add(detail);

            if (!CommonUtils.isListEmpty(commentItems)) {
                replyList.add(new CommentListAdapter.CommentItem(7, 3, null, -1, selectedPosition));

                for (CommentInfo reply : commentItems) {
                    CommentListAdapter.CommentItem replyItem = new CommentListAdapter.CommentItem(8, 3, reply, targetId, permission);
                    replyList.add(replyItem);
                }
            }

        }
        commentAdapter.setItems(commentList, force);
        replyAdapter.setItems(replyList, force);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);

        // readIntent must come before the presenter is built, because the presenter takes the ids.
        // initViews must come before presenter.start, because the callbacks write to the views.
        readIntent();

        presenter = new CommentDetailPresenter(callback, targetType, targetId, targetName);

        initViews();

        subscribeSendClicks();

        presenter.start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result from the join flow counts. A memberType of 0, 1 or 2 restarts the
        // presenter after 1000 ms to reload permission; a missing extra reads as -100, so nothing
        // is reloaded. The delayed run is skipped once the page is finishing.
        if (requestCode == 133 && resultCode == Activity.RESULT_OK) {
            // 加入成功后刷新权限
            final int memberType = data.getIntExtra("memberType", -100);

            if (memberType == 0 || memberType == 1
                    || memberType == 2) {
                // 权限变更
                getWindow().getDecorView().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        //刷新权限
                        if (!isFinishing() && presenter != null) {
                            presenter.start();
                        }
                    }
                }, 1000);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Result 11 is set only when changed is true; otherwise the default result is left as it
        // is.
        if (changed) {
            Intent data = new Intent();
            data.putExtra("id", targetId);
            setResult(11, data);
        }

        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        // The presenter is stopped before the superclass tears the activity down.
        presenter.stop();
        super.onDestroy();
    }

    @Override
    public String getPageName() {
        return "Comment";
    }

    /**
     * 应用权限变更时UI的修改
     */
    private void applyPermission(GroupInfo permission) {
        // A null permission is treated as display mode 1. Only mode 1 shows the bottom bar. A
        // nickname passed at launch puts the hint in place and turns on reply mode, and
        // setInputMode then opens the keyboard.
        int displayMode = permission == null ? 1 : permission.displayMode;
        if (displayMode == 1) {
            bottomBar.setVisibility(View.VISIBLE);
            if (!CommonUtils.isEmpty(replyToNickname)) {
                isReplying = true;
                showReplyHint(replyToNickname);
            }
            setInputMode(isReplying, emojiShown, bottomEdit);
        }
    }

    public void initViews() {
        setContentView(R.layout.activity_comment_detail);

        String linkButtonText = null;
        // The app-bar text button gets a label only when a link was passed in.
        if (!TextUtils.isEmpty(linkUrl)) {
            linkButtonText = "查看详情";
        }
        initAppBar(R.id.appbar, VectorDrawableUtils.getTintedVector(R.drawable.icon_72_goback, R.color.ColorIconSecondary), title, null, null, null, linkButtonText);
        appBarIcon.setOnClickListener(clickListener);

        commentList = (XRecyclerView) findViewById(R.id.related_comments_list);

        // One VirtualLayoutManager drives the DelegateAdapter. commentAdapter is added first, so
        // the root row always sits above the replies.
        final VirtualLayoutManager layoutManager = new VirtualLayoutManager(this);
        commentList.setOnBottomRefreshListener(new XRecyclerView.OnBottomRefreshListener() {

            @Override
            public void onBottomRefresh() {
                // Scrolling to the bottom asks the presenter for more replies; setLoading toggles
                // whether this can fire again.
                presenter.loadReplies(false);
            }
        });
        commentList.setLayoutManager(layoutManager);
        commentAdapter = new CommentListAdapter();
        replyAdapter = new CommentListAdapter();

        // The root section gets the card background colour, and the reply section gets 12 dp
        // margins on the left and right.
        LinearLayoutHelper commentFooter = new LinearLayoutHelper();
        commentFooter.setBgColor(AppContext.getInstance().getResources().getColor(R.color.ColorBgCard));
        commentAdapter.setItemDecoration(commentFooter);

        LinearLayoutHelper replyFooter = new LinearLayoutHelper();
        replyFooter.setMargin(CommonUtils.dpToPxDefault(12), 0, CommonUtils.dpToPxDefault(12), 0);
        replyAdapter.setItemDecoration(replyFooter);

        // One listener serves both adapters, so root and reply items report to the same presenter
        // calls.
        CommentViewHolder.CommentItemListener listener = new CommentViewHolder.CommentItemListener() {

            @Override
            public int getItemCount(CommentListAdapter.CommentItem data) {
                // 回复总数
                return totalCount;
            }

            @Override
            public MessageCallback getSource() {
                return errorHandler;
            }

            @Override
            public void likeComment(int commentId) {
                Logger.log("add like:" + commentId);
                presenter.likeComment(commentId);
            }

            @Override
            public void confirmDelete(int replyId) {
                // The delete call runs only from the confirm button of the dialog.
                DialogHelper.showSingleButtonDialog("确认删除该评论？删除后不可恢复", CommentDetailActivity.this, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        presenter.deleteComment(replyId);
                    }
                });
            }

            @Override
            public void reportComment(int replyId) {
                presenter.reportComment(replyId);
            }

            @Override
            public void copyComment(CommentInfo comment) {
                // Puts the comment's text on the system clipboard and confirms with a toast.
                ClipboardManager cmd = (ClipboardManager) CommentDetailActivity.this.getSystemService(Context.CLIPBOARD_SERVICE);
                cmd.setText(comment.comment);
                ToastUtils.show(CommentDetailActivity.this, "复制成功");
            }

            @Override
            public void openDetailFromView(View view, CommentListAdapter.CommentItem data) {
                // no-op
            }

            @Override
            public void openDetail(CommentListAdapter.CommentItem data) {
                // Until showExtra has delivered permission, this and onReplyBound do nothing.
                if (permission != null && Flags.hasFlags(permission.rights, Flags.FLAG_GROUP)) {
                    setReplyTarget(data.comment);
                }
            }

            @Override
            public void onReplyBound(CommentListAdapter.CommentItem item) {
                // Uses the same gate as openDetail: with group rights, the bound reply becomes the
                // input's reply target.
                if (permission != null && Flags.hasFlags(permission.rights, Flags.FLAG_GROUP)) {
                    setReplyTarget(item.comment);
                }
            }

            @Override
            public void loadMoreReplies(int commentId) {
                // no-op
            }

            @Override
            public void onReplyChanged(int selectedPosition) {
                // The presenter reports the chosen index back through setSortType, which stores it
                // for the header item.
                presenter.changeSortType(selectedPosition);
            }
        };

        commentAdapter.setListener(listener);
        replyAdapter.setListener(listener);


        DelegateAdapter base = new DelegateAdapter(layoutManager);
        base.addAdapter(commentAdapter);
        base.addAdapter(replyAdapter);
        commentList.setAdapter(base);
        // Clears the list's loading state once at setup; later calls come from setLoading.
        commentList.finishLoading();
        commentList.setOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // A change of direction restarts the sum at dy; otherwise dy is added. For
                // example, scrolls of 10, 20 and 10 reach 40, which is above 34, so the input
                // collapses. A scroll of -5 after a positive sum resets it to -5. From 0, dy is
                // simply added.
                if (scrollOffset > 0 && dy < 0 || scrollOffset < 0 && dy > 0) {
                    scrollOffset = dy;
                } else {
                    scrollOffset += dy;
                }

                if (scrollOffset > 34 || scrollOffset < -34) {
                    setInputMode(false, false, bottomEdit);
                }
            }
        });

        replyLoadingView = (LoadingView) findViewById(R.id.reply_loading);
        bottomBar = findViewById(R.id.bottombar);
        postButton = (TextView) findViewById(R.id.game_commemt_post_btn);
        bottomEdit = (EditText) findViewById(R.id.game_comment_bottom_edit);
        bottomEdit.setTypeface(AppContext.getInstance().defaultTypeface);
        bottomEdit.setOnTouchListener(touchListener);
        bottomEdit.addTextChangedListener(textWatcher);

        emojiLayout = findViewById(R.id.emoji_layout);

        emojiPager = (ViewPager) findViewById(R.id.emoji_pager);
        emojiPager.setAdapter(new EmojiPanel.EmojiPagerAdapter(getSupportFragmentManager(),
                Arrays.asList(KzEmojiGridFragment.newInstance(FaceEmoticons.emoticons),
                        KzEmojiGridFragment.newInstance(MoodEmoticons.emoticons))));

        emojiIndicator = (ViewPagerIndicator) findViewById(R.id.emoji_indicator);
        emojiIndicator.setViewPager(emojiPager);

        emojiButton = (ImageView) findViewById(R.id.game_commemt_emoji);
        postButton.setOnClickListener(clickListener);
        emojiButton.setOnClickListener(clickListener);

        appBarTextBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The page finishes first, then the deep link opens with this activity as its
                // context.
                if (!TextUtils.isEmpty(linkUrl)) {
                    CommentDetailActivity.this.finish();
                    DeepLinkHandler.open(CommentDetailActivity.this, linkUrl);
                }
            }
        });
    }

    private String getInputText() {
        return bottomEdit.getText().toString().trim();
    }

    /**
     * A null reply, or one without a user, clears and disables the input. Otherwise the input is
     * enabled, the scroll sum is reset, the hint names the user, reply mode is entered with the
     * emoji state kept, and the user's id becomes the reply target.
     */
    public void setReplyTarget(CommentInfo reply) {
        if (reply == null || reply.user == null) {
            bottomEdit.setText("");
            bottomEdit.setEnabled(false);
        } else {
            bottomEdit.setEnabled(true);
            // 重置滚动偏移量
            scrollOffset = 0;
            showReplyHint(reply.user.nickname);
            refreshInputState();
            if (reply.user == null) {
                replyToUserId = -1;
            } else {
                replyToUserId = reply.user.id;
            }
        }
    }

    public void refreshInputState() {
        setInputMode(true, emojiShown, bottomEdit);
    }


    private boolean isReplying = false;
    private boolean emojiShown = false;
    /**
     * Sets isReplying and the hint only; the keyboard and panel change only when setInputMode
     * runs.
     */
    private void showReplyHint(String nickname) {
        String format = getResources().getString(R.string.comment_reply_prefix);
        String hint = String.format(format, nickname);
        isReplying = true;
        bottomEdit.setHint(hint);
    }

    @Override
    public void onEmojiSelected(Emoticon emoticon) {

        // The delete emoticon sends a delete key press to the edit box. Any other emoticon is
        // added at the cursor: with no selection (start -1) it is appended; with end -1 it is
        // inserted at start; otherwise it replaces start..end. For example, "abcd" with 1..3
        // selected becomes "a" + code + "d".
        String deleteStr = Emoticon.codePointToString(0x1F519);
        EditText edit = bottomEdit;
        if (emoticon.getCode().equals(deleteStr)) {
            edit.onKeyDown(KeyEvent.KEYCODE_DEL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        } else {
            int start = edit.getSelectionStart();
            int end = edit.getSelectionEnd();
            if (start == -1) {
                edit.append(emoticon.getCode());
            } else {
                Editable editable = (Editable) edit.getText();
                if (end == -1) {
                    editable.insert(start, emoticon.getCode());
                } else {
                    editable.replace(start, end, emoticon.getCode());
                }
            }
        }
    }

    private void subscribeSendClicks() {
        // throttleFirst passes the first click in each 500 ms window and drops the rest.
        // bindToLifecycle ends the subscription with the activity. A fallback to the root author's
        // id stays in replyToUserId for later posts.
        sendAction
                .asObservable()
                .throttleFirst(500, TimeUnit.MILLISECONDS)
                .compose(this.<Void> bindToLifecycle())
                .subscribe(new Action1<Void>() {
                    @Override
                    public void call(Void aVoid) {

                        if (replyToUserId == -1 && comment != null && comment.user != null) {
                            replyToUserId = comment.user.id;
                        }
                        presenter.addReply(replyContent, replyToUserId);
                    }
                });
    }

    /**
     * There are three states. Replying with emoji hides the keyboard and shows the panel 250 ms
     * later. Replying without emoji hides the panel and shows the keyboard. Not replying hides
     * both and unselects the emoji button. The flags are stored before any view change.
     */
    private void setInputMode(boolean replying, boolean showEmoji, EditText editText) {
        emojiShown = showEmoji;
        isReplying = replying;
        if (isReplying) {
            if (emojiShown) {
                emojiHandler.sendEmptyMessageDelayed(1, 250L);
                CommonUtils.hideKeyboard(editText);
            } else {
                emojiLayout.setVisibility(View.GONE);
                CommonUtils.showKeyboard(editText);
            }

            emojiButton.setSelected(emojiShown);
        } else {
            emojiLayout.setVisibility(View.GONE);
            emojiButton.setSelected(false);
            CommonUtils.hideKeyboard(editText);
        }
    }

    /**
     * Text captured when the post button is clicked; the send subscriber reads it when the
     * throttled event gets through.
     */
    private String replyContent = "";

    /**
     * View side of the presenter contract. Every data change here ends in refreshList, so the
     * adapters always show the current fields.
     */
    private CommentListContract.ContractView callback = new CommentListContract.ContractView() {


        @Override
        public void setPresenter(CommentListContract.Presenter presenter) {

        }

        @Override
        public MessageCallback getErrorCallback() {
            return errorHandler;
        }

        @Override
        public void showLiking(int position) {
            // Both adapters are told, since the liked item may be the root or a reply.
            replyAdapter.markLiked( position);
            commentAdapter.markLiked( position);
            changed = true;
        }

        @Override
        public void removeComment(int replyId) {
            // Deleting the root clears all data and leaves the page once the toast is dismissed.
            // Deleting a known reply rebuilds commentItems from the map and decrements totalCount.
            // changed is set even when the id matched neither.
            if (comment != null && comment.id == replyId) {
                comment = null;
                commentItems = new ArrayList<>();
                refreshList(true);

                ToastUtils.show(CommentDetailActivity.this, "评论删除成功", new ToastUtils.DialogCallback() {
                    @Override
                    public void onDismiss() {
                        onBackPressed();
                    }
                });
            } else if (commentMap.containsKey(replyId)) {
                commentMap.remove(replyId);
                commentItems.clear();
                commentItems.addAll(commentMap.values());

                totalCount--;
                refreshList(true);

                ToastUtils.show(CommentDetailActivity.this, "评论删除成功");
            }

            changed = true;
        }

        @Override
        public void markReported(int position) {
            ToastUtils.show(CommentDetailActivity.this, "评论举报成功");
        }

        @Override
        public void setSortType(int position) {
            selectedPosition = position;
        }

        @Override
        public void showExtra(GroupInfo permission) {
            // Rebuilds the list so the new items carry the permission, then applies it to the
            // bottom bar.
            CommentDetailActivity.this.permission = permission;
            refreshList(true);
            applyPermission(permission);
        }

        @Override
        public void showComment(CommentInfo item) {
            replyLoadingView.hide();

            //设置根评论
            comment = item;
            refreshList(true);

            // A root with no user is skipped here. A launch that named the root's
            // author as the reply target puts the input straight into reply mode.
            if (item.user != null && replyToUserId == item.user.id) {
                setReplyTarget(item);
            }
        }

        @Override
        public void showReplies(List<CommentInfo> replies, boolean isClean, int total) {
            // A clean load empties the map first; otherwise the page is appended, and ids already
            // present are overwritten in place. refreshList forces a redraw only for clean loads.
            if (isClean) {
                commentMap.clear();
            }
            for (CommentInfo item : replies) {
                commentMap.put(item.id, item);
            }
            commentItems.clear();
            commentItems.addAll(commentMap.values());

            totalCount = total;
            refreshList(isClean);
        }

        @Override
        public void setLoading(boolean loading) {
            // Bottom refresh is turned off while a load is running and turned back on when it
            // ends.
            commentList.finishLoading();
            commentList.setBottomRefreshable(!loading);
        }

        @Override
        public void clearInput() {
            // Runs after a successful post: it clears and collapses the input and marks the page
            // changed.
            changed = true;
            bottomEdit.setText("");
            CommonUtils.hideKeyboard(bottomEdit);
            ToastUtils.show(CommentDetailActivity.this, "评论发表成功");
            setInputMode(false, false, bottomEdit);
        }

        @Override
        public void showLoading() {
            // Shows the loading state in the reply area; showComment hides it again.
            replyLoadingView.showLoading();
        }
    };

}
