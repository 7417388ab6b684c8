/*
 * Runs the content page of a thread editor: a title field and an HTML rich editor with a
 * formatting toolbar, an emoji pager, user and game pickers, a link dialog, image insertion with
 * upload tracking, and a picker for the post's life. The thread edit presenter delivers a
 * ThreadEditInfo through showEditInfo, which fills the views. After that, title and content edits
 * flow back through saveDraft into presenter.saveDraft while mode is 1. Status, loading and
 * submit-enabled calls are passed on to a second edit view supplied in setup, and the publish
 * button label and page hint go to the base class listener. The anonymous image editor view takes
 * upload callbacks, records finished uploads in the edit info's image mappings and redraws the
 * upload tip. The presenter and setup must be in place before onCreateView, because
 * presenter.start runs there and the click handlers use presenter and editInfo without null
 * checks.
 */
package com.netease.bluebox.thread.edit;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jakewharton.rxbinding.view.RxView;
import com.netease.bluebox.R;
import com.netease.bluebox.activity.InnerSearchActivity;
import com.netease.bluebox.data.Game;
import com.netease.bluebox.data.ImageFile;
import com.netease.bluebox.data.User;
import com.netease.bluebox.domain.model.ThreadEditInfo;
import com.netease.bluebox.emoji.KzEmojiGridFragment;
import com.netease.bluebox.richeditor.RichEditor;
import com.netease.bluebox.view.ExpandableLayout;
import com.netease.bluebox.view.KzTintableImageView;
import com.netease.bluebox.view.ViewPagerIndicator;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

import unnamed.BasePresenter;
import unnamed.GameDataManager;
import unnamed.DialogHelper;
import unnamed.Emoticon;
import unnamed.FaceEmoticons;
import unnamed.MoodEmoticons;
import unnamed.ImageSelectManager;
import unnamed.ImageItem;
import unnamed.RichTextUtils;
import unnamed.ImageEditContract;
import unnamed.ThreadEditorContract;
import unnamed.Tooltip;
import unnamed.ImageHelper;
import unnamed.SoftKeyboardWatcher;
import unnamed.PrefCache;
import unnamed.UrlValidator;
import unnamed.CommonUtils;
import unnamed.Logger;
import unnamed.ToastUtils;
import unnamed.MessageCallback;

/**
 * Acts as the thread edit view for the presenter and as the emoji grid's selection listener. It
 * holds every view and flag the editor needs. The flags are read and written only on the main
 * thread, by listeners and timer callbacks.
 */
public class ThreadEditFragmentContent extends ThreadEditFragmentBase implements ThreadEditorContract.ThreadEditView, KzEmojiGridFragment.OnEmojiSelectedListener {
    AppBarLayout appBar;
    View mainLayout;
    EditText titleEdit;

    RichEditor contentEditor;

    View lifeLayout;
    TextView lifeTimeText;
    View lifeIcon;
    View lifeDesc;
    KzTintableImageView lifeDescIcon;

    View bottomBar;
    ExpandableLayout expandableLayout;
    View wordButton;
    View emojiButton;
    View strikeButton;
    View italicButton;
    View linkButton;
    View gameButton;
    View pictureButton;
    View userButton;
    View boldButton;
    View h1Button;
    View h2Button;
    View hrButton;
    View quoteButton;
    HorizontalScrollView toolbarScroll;

    View tipView;
    TextView tipText;

    View emojiLayout;
    ViewPager emojiPager;
    ViewPagerIndicator emojiIndicator;

    /**
     * Life values in seconds; every display divides by 3600, so 7200 shows as 2 hours. Replaced
     * wholesale by setup and listed by the chooser dialog.
     */
    private ArrayList<Integer> lifeOptions = new ArrayList<>();
    /**
     * Read only by showLifeTip, which formats it in whole hours inside the tooltip text; for
     * example 259200 becomes 72.
     */
    private int life = 0;
    /**
     * When true the publish button is labelled as a next step rather than as publishing.
     */
    private boolean nextStep = false;
    /**
     * Drives behaviour by value: 1 enables draft saving, draft reset, the life picker and upload
     * cleanup on leaving; 2 locks the life row. showGroupHint maps each value to its own hint.
     */
    private int mode = 1;
    private MessageCallback messageCallback;
    /**
     * Set only through imageUploadView.setPresenter. The picture button, updateUploadStatus and
     * selectGroup dereference it, so it must be bound before any of them run.
     */
    ImageEditContract.ImageEditorPresenter imageUploadPresenter;
    /**
     * Last requested bottom bar state; the keyboard watcher reapplies it on every keyboard change.
     */
    private boolean bottomBarShown = false;
    /**
     * Current emoji and keyboard wishes as last passed to setInputMode; onResume replays them.
     */
    private boolean emojiShown = false;
    private boolean keyboardShown = false;
    /**
     * Cleared before text is loaded programmatically so the resulting change events don't save a
     * draft. Each listener turns its own flag back on at its first event, so only one event per
     * field is skipped.
     */
    private boolean titleSyncEnabled = true;
    private boolean contentSyncEnabled = true;
    /**
     * Set once the user has agreed, or been allowed, to leave; the next selectGroup call then lets
     * navigation through.
     */
    private boolean discardConfirmed = false;
    /**
     * True while the image presenter holds any images; combined with bottomBarShown it decides
     * whether the tip is visible.
     */
    private boolean pendingUpload = false;
    private EmojiPagerAdapter emojiAdapter;
    private ThreadEditorContract.ThreadEditPresenter presenter;
    /**
     * Secondary view that receives showEditInfo, status, loading and submit state after this
     * fragment has handled them; may be null.
     */
    private ThreadEditorContract.ThreadEditView editView;
    private ThreadEditInfo editInfo;
    /**
     * Receives image upload events from the image presenter. Every event ends in
     * updateUploadStatus, so the tip counter and failure state track each change.
     */
    ImageEditContract.ImageEditorView imageUploadView = new ImageEditContract.ImageEditorView() {

        @Override
        public void setPresenter(ImageEditContract.ImageEditorPresenter presenter) {
            bindImagePresenter((ImageEditContract.ImageEditorPresenter) presenter);
        }

        @Override
        public void onUploadProgress(String s, int current, int max) {
            // Ignores the progress numbers and recomputes the tip from presenter and mapping
            // counts.
            updateUploadStatus();
        }

        @Override
        public void onUploadSuccess(String s, ImageFile imageFile) {
            Logger.debug("imageSuccess:" + s);
            // Records that local image id s is now the uploaded file. This moves it from the
            // pending part to the done part of the tip counter.
            RichTextUtils.putImageMapping(editInfo, s, imageFile);
            updateUploadStatus();
        }

        @Override
        public void onUploadFailed(String s) {
            updateUploadStatus();
        }

        public void bindImagePresenter(ImageEditContract.ImageEditorPresenter presenter) {
            imageUploadPresenter = presenter;
        }
    };

    /**
     * Pager adapter over a fixed list of emoji grid pages built in onCreateView. A null list
     * reports zero pages.
     */
    class EmojiPagerAdapter extends FragmentStatePagerAdapter {
        private List<KzEmojiGridFragment> fragments;

        EmojiPagerAdapter(FragmentManager fragmentManager, List<KzEmojiGridFragment> fragments) {
            super(fragmentManager);
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int i) {
            return fragments.get(i);
        }

        @Override
        public int getCount() {
            return fragments == null ? 0 : fragments.size();
        }
    }

    @Override
    public void setPresenter(ThreadEditorContract.ThreadEditPresenter presenter) {
        this.bindPresenter((ThreadEditorContract.ThreadEditPresenter) presenter);
    }

    /**
     * Stores the callbacks and options, then shows the mode's hint. The listener is set just
     * before showGroupHint because that method only reports through the listener when it is
     * non-null.
     */
    public void setup(MessageCallback messageCallback, ThreadEditorContract.ThreadEditView editView, ThreadEditFragmentBase.Callback listener, int mode, ArrayList<Integer> lifeOption, int life, boolean nextStep) {
        this.messageCallback = messageCallback;
        this.editView = editView;
        this.setListener(listener);
        this.mode = mode;
        this.lifeOptions = lifeOption;
        this.life = life;
        this.nextStep = nextStep;
        showGroupHint();
    }

    @Override
    public String getPageName() {
        return "ThreadEditFragmentContent";
    }

    /**
     * Handles the picker results. Request 1 carries a serialized "user" extra and request 2 an int
     * "gid" extra. Each branch clears its picker flag whatever the result, so a cancelled pick can
     * be opened again.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            userPickerOpen = false;
            if (resultCode == Activity.RESULT_OK && data != null) {
                User user = (User) data.getSerializableExtra("user");
                if (user != null) {
                    // Action code 0 with the chosen user as payload is applied to the edit info
                    // and editor by the presenter's item manager.
                    presenter.getItemManager().applyAction(0, editInfo, user, contentEditor);
                }
            }
        } else if (requestCode == 2) {
            gamePickerOpen = false;
            if (resultCode == Activity.RESULT_OK && data != null) {
                // -1 is the default when the extra is missing, so no game is looked up in that
                // case.
                int gameId = data.getIntExtra("gid", -1);
                if (gameId != -1) {
                    Game game = GameDataManager.getInstance().getOrCreateGame(gameId);
                    if (game != null) {
                        presenter.getItemManager().applyAction(1, editInfo, game, contentEditor);
                    }
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_thread_edit,
                container, false);

        // Views must be bound first because the listener and click setup below use these fields
        // directly.
        bindViews(view);
        bindTextListeners();
        bindRoot();
        bindClicks();
        // On each keyboard show or hide, reapplies the recorded bottom bar state, which restarts
        // its delayed show, and tells the editor the keyboard state.
        SoftKeyboardWatcher.watchKeyboardVisibility(getActivity(), visible -> {
            setBottomBarVisible(bottomBarShown);
            contentEditor.setKeyBoardStatus(visible);
        });
        // The toolbar starts hidden; focusing the content editor shows it and focusing the title
        // hides it.
        setBottomBarVisible(false);
        // Two emoji pages, faces first and moods second. The child fragment manager ties them to
        // this fragment's lifecycle.
        emojiAdapter = new EmojiPagerAdapter(getChildFragmentManager(), Arrays.asList(KzEmojiGridFragment.newInstance(FaceEmoticons.emoticons), KzEmojiGridFragment.newInstance(MoodEmoticons.emoticons)));
        emojiPager.setAdapter(emojiAdapter);
        emojiIndicator.setViewPager(emojiPager);

        // Started only after all views exist, so a synchronous showEditInfo from the presenter can
        // fill them.
        if (presenter != null) {
            presenter.start();
        }

        return view;
    }

    /**
     * Empty hook called during onCreateView between text listener and click setup.
     */
    void bindRoot() {

    }

    /**
     * Looks up every view by id and sizes the toolbar buttons. It must run before any method that
     * touches these fields.
     */
    private void bindViews(View view) {
        appBar = (AppBarLayout) view.findViewById(R.id.layout1);
        titleEdit = (EditText) view.findViewById(R.id.title);
        contentEditor = (RichEditor) view.findViewById(R.id.html);
        lifeLayout = view.findViewById(R.id.life_layout);
        lifeTimeText = (TextView) view.findViewById(R.id.life_time);
        lifeIcon = view.findViewById(R.id.life_icon);
        lifeDesc = view.findViewById(R.id.life_desc);
        lifeDescIcon = (KzTintableImageView) view.findViewById(R.id.life_desc_icon);
        bottomBar = view.findViewById(R.id.bottombar);
        mainLayout = view.findViewById(R.id.main);
        toolbarScroll = (HorizontalScrollView) view.findViewById(R.id.scrollView);
        expandableLayout = (ExpandableLayout) view.findViewById(R.id.expandable_layout);
        wordButton = view.findViewById(R.id.word);
        emojiButton = view.findViewById(R.id.emoji);
        boldButton = view.findViewById(R.id.bold);
        strikeButton = view.findViewById(R.id.strikeThrough);
        pictureButton = view.findViewById(R.id.picture);
        linkButton = view.findViewById(R.id.link);
        userButton = view.findViewById(R.id.user);
        gameButton = view.findViewById(R.id.game);
        hrButton = view.findViewById(R.id.hr);
        h1Button = view.findViewById(R.id.h1);
        h2Button = view.findViewById(R.id.h2);
        quoteButton = view.findViewById(R.id.quote);
        italicButton = view.findViewById(R.id.italic);

        // Gives the expandable toolbar the horizontal scroll view it lives in.
        expandableLayout.setScrollView(toolbarScroll);
        // five toolbar buttons per screen width, but never narrower than the icon plus padding
        int width = (CommonUtils.getScreenWidth() - toolbarScroll.getPaddingLeft() - toolbarScroll.getPaddingRight()) / 5;
        // Example: a 1080 px screen with no padding gives 216 per button; a 72 px icon plus 72 px
        // of padding (24 dp at density 3) is 144, so 216 stays. On a 480 px screen, 96 is raised
        // to 144 and the row scrolls. Only the seven buttons listed below get this width.
        int w = getResources().getDrawable(R.drawable.btn_richediter_picture).getIntrinsicWidth();
        int padding = CommonUtils.dpToPx(24);
        if (width < w + padding) {
            width = w + padding;
        }
        emojiButton.getLayoutParams().width = width;
        wordButton.getLayoutParams().width = width;
        hrButton.getLayoutParams().width = width;
        pictureButton.getLayoutParams().width = width;
        linkButton.getLayoutParams().width = width;
        userButton.getLayoutParams().width = width;
        gameButton.getLayoutParams().width = width;

        tipView = view.findViewById(R.id.tip);
        tipText = (TextView) view.findViewById(R.id.tip_text);

        emojiLayout = view.findViewById(R.id.emoji_layout);
        emojiPager = (ViewPager) view.findViewById(R.id.emoji_pager);
        emojiIndicator = (ViewPagerIndicator) view.findViewById(R.id.emoji_indicator);
    }


    /**
     * Binds every toolbar button through RxView with a 500 ms throttleFirst. The first tap in a
     * window acts and later taps in the same window are dropped. Formatting buttons pass a numeric
     * action code with no payload to the item manager.
     */
    private void bindClicks() {
        RxView.clicks(boldButton)
                .throttleFirst(500L, TimeUnit.MILLISECONDS)
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Void>() {
                    @Override
                    public void call(Void aVoid) {
                        // Bold applies action code 2; the other formatting buttons below differ
                        // only in their code.
                        presenter.getItemManager().applyAction(2, editInfo, null, contentEditor);
                    }
                });
        RxView.clicks(hrButton)
                .throttleFirst(500L, TimeUnit.MILLISECONDS)
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Void>() {
                    @Override
                    public void call(Void aVoid) {
                        presenter.getItemManager().applyAction(8, editInfo, null, contentEditor);
                    }
                });
        RxView.clicks(quoteButton)
                .throttleFirst(500L, TimeUnit.MILLISECONDS)
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Void>() {
                    @Override
                    public void call(Void aVoid) {
                        presenter.getItemManager().applyAction(10, editInfo, null, contentEditor);
                    }
                });
        RxView.clicks(italicButton)
                .throttleFirst(500L, TimeUnit.MILLISECONDS)
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Void>() {
                    @Override
                    public void call(Void aVoid) {
                        presenter.getItemManager().applyAction(9, editInfo, null, contentEditor);
                    }
                });
        RxView.clicks(h2Button)
                .throttleFirst(500L, TimeUnit.MILLISECONDS)
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Void>() {
                    @Override
                    public void call(Void aVoid) {
                        presenter.getItemManager().applyAction(7, editInfo, null, contentEditor);
                    }
                });
        RxView.clicks(h1Button)
                .throttleFirst(500L, TimeUnit.MILLISECONDS)
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Void>() {
                    @Override
                    public void call(Void aVoid) {
                        presenter.getItemManager().applyAction(6, editInfo, null, contentEditor);
                    }
                });

        RxView.clicks(emojiButton)
                .throttleFirst(500L, TimeUnit.MILLISECONDS)
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Void>() {
                    @Override
                    public void call(Void aVoid) {
                        // Flips the emoji panel while asking for the keyboard flag, so hiding
                        // emoji brings the keyboard back.
                        toggleEmoji();
                    }
                });
        RxView.clicks(userButton)
                .throttleFirst(500L, TimeUnit.MILLISECONDS)
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Void>() {
                    @Override
                    public void call(Void aVoid) {
                        openUserPicker();
                    }
                });
        RxView.clicks(gameButton)
                .throttleFirst(500L, TimeUnit.MILLISECONDS)
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Void>() {
                    @Override
                    public void call(Void aVoid) {
                        openGamePicker();
                    }
                });
        RxView.clicks(strikeButton)
                .throttleFirst(500L, TimeUnit.MILLISECONDS)
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Void>() {
                    @Override
                    public void call(Void aVoid) {
                        presenter.getItemManager().applyAction(3, editInfo, null, contentEditor);
                    }
                });
        RxView.clicks(linkButton)
                .throttleFirst(500L, TimeUnit.MILLISECONDS)
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Void>() {
                    @Override
                    public void call(Void aVoid) {
                        // The editor answers through onLinkEdit, which opens showLinkDialog with
                        // the current selection.
                        contentEditor.requestLink();
                    }
                });
        RxView.clicks(pictureButton)
                .throttleFirst(500L, TimeUnit.MILLISECONDS)
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Void>() {
                    @Override
                    public void call(Void aVoid) {
                        // Before counting images, copies the current title and newline-stripped
                        // HTML into the edit info so mapping refresh and markUsedImages see what
                        // is on screen.
                        if (editInfo == null) {
                            return;
                        }
                        editInfo.title = titleEdit.getText().toString();
                        editInfo.content = RichTextUtils.stripNewlines(contentEditor.getHtml());
                        RichTextUtils.refreshImageMappings(editInfo);
                        if (editInfo != null) {
                            editInfo.title = titleEdit.getText().toString();
                            editInfo.content = RichTextUtils.stripNewlines(contentEditor.getHtml());
                        }
                        // Lets the image presenter compare its images with those still referenced
                        // in the content before the count below is taken.
                        imageUploadPresenter.markUsedImages(editInfo.content);
                        // Limit check over pending images plus finished mappings; for example 20
                        // pending and 9 mapped gives 29, which opens the picker, while 21 and 9
                        // gives 30 and shows the limit toast.
                        if (imageUploadPresenter.getCount() + editInfo.imageMappings.size() < 30) {
                            insertImages();
                        } else {
                            ToastUtils.showToast(getActivity(), "帖子仅支持插入30张图");
                        }
                    }

                });

    }

    @Override
    public MessageCallback getErrorHandler() {
        return messageCallback;
    }

    @Override
    public void showEditInfo(ThreadEditInfo info) {
        editInfo = info;
        bindInfo();

        if (editView != null) {
            editView.showEditInfo(info);
        }
    }

    @Override
    public void setStatus(int status) {
        resetDraft();
        setSyncEnabled(false);
        if (editView != null) {
            editView.setStatus(status);
        }
    }

    @Override
    public void setLoading(boolean loading) {
        if (editView != null) {
            editView.setLoading(loading);
        }
    }

    @Override
    public void setSubmitEnabled(boolean enabled) {
        if (editView != null) {
            editView.setSubmitEnabled(enabled);
        }
    }

    private void setSyncEnabled(boolean enabled) {
        titleSyncEnabled = enabled;
        contentSyncEnabled = enabled;
    }

    /**
     * Saves an empty title and content as the draft, in mode 1 only; editInfo must be non-null
     * there.
     */
    private void resetDraft() {
        if (mode == 1) {
            editInfo.title = "";
            editInfo.content = "";
            presenter.saveDraft(editInfo);
        }
    }

    /**
     * Writes the current title and newline-stripped HTML to the presenter, only when both sync
     * flags are on, mode is 1 and an edit info exists.
     */
    private void saveDraft() {
        if (titleSyncEnabled && contentSyncEnabled && mode == 1 && editInfo != null) {
            editInfo.title = titleEdit.getText().toString();
            editInfo.content = RichTextUtils.stripNewlines(contentEditor.getHtml());
            presenter.saveDraft(editInfo);
        }
    }

    public void bindPresenter(ThreadEditorContract.ThreadEditPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public boolean selectGroup(boolean showConfirmDialog) {
        if (editInfo == null) {
            return true;
        }

        // Copies the screen text into the edit info first so every branch below, including draft
        // saving and image cleanup, sees current content.
        editInfo.title = titleEdit.getText().toString();
        editInfo.content = RichTextUtils.stripNewlines(contentEditor.getHtml());
        if (!titleSyncEnabled || !contentSyncEnabled) {
            return true;
        }

        if (mode == 1) {
            if (!discardConfirmed) {
                // In mode 1 while uploads are still running, the caller either gets a
                // keep-or-discard dialog or a wait message, depending on showConfirmDialog.
                if (imageUploadPresenter.hasPendingUploads()) {
                    if (showConfirmDialog) {
                        DialogHelper.showTwoButtonDialog(getActivity(),
                                "尚有图片在上传中，放弃编辑会取消上传",
                                "继续编辑",
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        discardConfirmed = false;
                                    }
                                },
                                "放弃编辑",
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Discarding drops images the content doesn't use, marks
                                        // the leave as confirmed and triggers back navigation
                                        // again so the next call passes.
                                        imageUploadPresenter.removeUnusedImages(editInfo);
                                        discardConfirmed = true;
                                        getActivity().onBackPressed();
                                    }
                                },
                                true);
                    } else {
                        DialogHelper.showMessageDialog("尚有图片在上传中，请稍候", getActivity());
                    }
                } else {
                    // No uploads running: drops unused images, reloads the editor from the content
                    // passed to the cleanup, and confirms. Navigation then happens through
                    // onBackPressed when showConfirmDialog is set, not through the return value.
                    if (imageUploadPresenter.getCount() > 0) {
                        imageUploadPresenter.removeUnusedImages(editInfo);
                        contentEditor.setHtml(editInfo.content);
                    }
                    discardConfirmed = true;
                    if (showConfirmDialog) {
                        getActivity().onBackPressed();
                    }
                }
            } else {
                // A confirmed leave in mode 1 keeps the current text as a draft.
                presenter.saveDraft(editInfo);
                return true;
            }
        } else {
            // Outside mode 1 no draft is saved, so the dialog path warns before leaving. Without a
            // dialog the call is blocked only while uploads are running.
            if (!discardConfirmed) {
                if (showConfirmDialog) {
                    DialogHelper.showTwoButtonDialog(getContext(),
                            "放弃编辑将不会保存草稿，请谨慎操作",
                            "继续编辑",
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    discardConfirmed = false;
                                }
                            },
                            "放弃编辑",
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    discardConfirmed = true;
                                    if (showConfirmDialog) {
                                        getActivity().onBackPressed();
                                    }
                                }
                            },
                            true);
                } else {
                    if (imageUploadPresenter.hasPendingUploads()) {
                        DialogHelper.showMessageDialog("尚有图片在上传中，请稍候", getActivity());
                    } else {
                        return true;
                    }
                }
            } else {
                return true;
            }
        }
        // Each path that didn't return true ends here, hiding the keyboard and keeping the caller
        // on the page.
        CommonUtils.hideKeyboard(titleEdit);
        return false;
    }

    @Override
    public void updatePublishButton() {
        String title = titleEdit.getText().toString();
        String body = RichTextUtils.stripNewlines(contentEditor.getHtml());
        boolean enabled = !CommonUtils.isEmpty(title) && !CommonUtils.isEmpty(body);
        String text = nextStep ? "下一步" : "发表";
        if (listener != null) {
            listener.setPublishButton(text, enabled);
        }
    }

    @Override
    public void showGroupHint() {
        String groupHint = "";
        switch (mode) {
            case 1:
                groupHint = "发表帖子";
                break;
            case 2:
                groupHint = "编辑帖子";
                break;
        }

        if (listener != null) {
            listener.showHint(groupHint);
        }
    }

    @Override
    public void onPrepare() {
        updateUploadStatus();
    }

    @Override
    public ImageEditContract.ImageEditorView getEditData() {
        return imageUploadView;
    }

    @Override
    public void setDraftText(String text) {
        String cleaned = RichTextUtils.removeImageFromHtml(contentEditor.getHtml(), text);
        contentEditor.setHtml(cleaned);
    }

    @Override
    public void onResume() {
        super.onResume();
        updatePublishButton();
        showGroupHint();
        onPrepare();
        setInputMode(1, keyboardShown, emojiShown);
    }

    private void toggleEmoji() {
        setInputMode(1, true, !emojiShown);
    }

    /**
     * Updates the upload tip. No images clears the pending flag. Running uploads show done over
     * total, so 2 mapped and 3 pending reads 2/5. Images that are neither pending nor absent show
     * a failure message whose tap hides the keyboard and calls listener.onCancel.
     */
    void updateUploadStatus() {
        if (imageUploadPresenter.hasNoImages()) {
            pendingUpload = false;
        } else {
            pendingUpload = true;
            if (imageUploadPresenter.hasPendingUploads()) {
                tipText.setText("图片正在上传中 " + editInfo.imageMappings.size() + "/" + (imageUploadPresenter.getCount() + editInfo.imageMappings.size()));
                tipText.setTextColor(getResources().getColor(R.color.ColorSubBody));
                // Removes any failure tap handler left from an earlier call.
                tipText.setOnClickListener(null);
                Logger.debug("图片正在上传中 " + imageUploadPresenter.getCount() + "/" + (imageUploadPresenter.getCount() + editInfo.imageMappings.size()));
            } else {
                tipText.setText("图片上传失败，点击查看");
                tipText.setTextColor(getResources().getColor(R.color.ColorSuperStrongBody));
                tipText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null) {
                            CommonUtils.hideKeyboard(titleEdit);
                            listener.onCancel();
                        }
                    }
                });
            }
        }
        updateBottomBar();
    }

    /**
     * INVISIBLE rather than GONE keeps the tip's layout space while it is hidden.
     */
    private void updateBottomBar() {
        if (pendingUpload && bottomBarShown) {
            tipView.setVisibility(View.VISIBLE);
        } else {
            tipView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Opens the image selector with at most 9 picks per round and inserts each confirmed image
     * into the editor.
     */
    private void insertImages() {
        ImageSelectManager.getInstance().setMaxCount(9).setCallback(new ImageSelectManager.Callback() {
            @Override
            public void onCancel() {

            }

            @Override
            public void onConfirm(List<ImageItem> list) {
                if (!CommonUtils.isListEmpty(list)) {
                    for (ImageItem image : list) {
                        // Entries without a thumbnail path, or whose file is gone, are skipped
                        // silently.
                        if (!CommonUtils.isEmpty(image.thumbnail) && new File(image.thumbnail).exists()) {
                            // When the picker gave no size, reads the EXIF rotation and decodes
                            // only the bounds, which fills outWidth and outHeight without loading
                            // pixels.
                            if (image.width == 0 || image.height == 0) {
                                image.rotation = ImageHelper.readExifRotation(image.thumbnail);
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                options.inJustDecodeBounds = true;
                                BitmapFactory.decodeFile(image.thumbnail, options);
                                image.width = options.outWidth;
                                image.height = options.outHeight;
                            }
                            // Registers the local file with the image presenter, which returns an
                            // id; that id names the image placed in the editor, and uploads report
                            // back under it.
                            String imageId = imageUploadPresenter.insertLocalImage(image.thumbnail, image.rotation, image.width, image.height);
                            RichTextUtils.insertImageIntoEditor(contentEditor, imageId, image.rotation, image.width, image.height);
                        }
                    }
                    // Appends a line break whose id is the current time and focuses it, leaving
                    // the caret after the inserted images.
                    long imageId = System.currentTimeMillis();
                    contentEditor.insertHtml("<br id=" + imageId + " />");
                    contentEditor.focusElement(imageId);
                    updateUploadStatus();
                }
            }
        }).start(getActivity());
    }

    /**
     * Wires the title and content change listeners, editor styling, toolbar state mirroring, focus
     * handling, and the tap and touch handlers.
     */
    private void bindTextListeners() {

        titleEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                // Saves when syncing is on. Otherwise this event came from a programmatic load, so
                // it only turns title syncing back on. The publish button is refreshed either way.
                if (ThreadEditFragmentContent.this.titleSyncEnabled) {
                    saveDraft();
                } else {
                    ThreadEditFragmentContent.this.titleSyncEnabled = true;
                }
                updatePublishButton();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }
        });

        contentEditor.setPadding(20, 20, 20, 20);
        contentEditor.setPlaceholder("分享你和游戏的故事~");
        contentEditor.setPlaceholderColor(getResources().getColor(R.color.ColorTip));
        contentEditor.setOnEventListener(new RichEditor.OnEventListener() {
            @Override
            public void onTextChange(String html) {
                // Same single-skip rule as the title listener, using the content flag. Afterwards
                // it asks the editor to refresh its state.
                if (ThreadEditFragmentContent.this.contentSyncEnabled) {
                    saveDraft();
                } else {
                    ThreadEditFragmentContent.this.contentSyncEnabled = true;
                }
                updatePublishButton();
                contentEditor.refreshState();
            }

            @Override
            public void onMessage(String src, String filePath) {
                // Shows the filePath argument as a toast text.
                ToastUtils.showToast(getActivity(), filePath);
            }

            @Override
            public void onLinkEdit(String selection, String html) {
                showLinkDialog(selection, html);
            }

            @Override
            public void onStatusChanged(boolean imageIndexChanged) {

            }
        });

        contentEditor.setEditorFontColor(getResources().getColor(R.color.ColorBody));
        contentEditor.setEditorBackgroundColor(getResources().getColor(R.color.ColorBgCard));
        contentEditor.setOnDecorationChangeListener(new RichEditor.OnDecorationChangeListener() {
            @Override
            public void onDecorationChanged(String html, List<RichEditor.Type> types) {
                boolean bold = false;
                boolean strikeThrough = false;
                boolean h1 = false;
                boolean h2 = false;
                boolean italic = false;
                boolean quote = false;
                for (RichEditor.Type type : types) {
                    if (type == RichEditor.Type.BOLD) {
                        bold = true;
                    }
                    if (type == RichEditor.Type.STRIKETHROUGH) {
                        strikeThrough = true;
                    }
                    if (type == RichEditor.Type.H1) {
                        h1 = true;
                    }
                    if (type == RichEditor.Type.H2) {
                        h2 = true;
                    }
                    if (type == RichEditor.Type.ITALIC) {
                        italic = true;
                    }
                    if (type == RichEditor.Type.BLOCKQUOTE) {
                        quote = true;
                    }
                }
                boldButton.setSelected(bold);
                strikeButton.setSelected(strikeThrough);
                if (quote) {
                    h1Button.setEnabled(false);
                    h2Button.setEnabled(false);
                    pictureButton.setEnabled(false);
                } else {
                    h1Button.setEnabled(true);
                    h2Button.setEnabled(true);
                    pictureButton.setEnabled(true);
                    h1Button.setSelected(h1);
                    h2Button.setSelected(h2);
                }
                italicButton.setSelected(italic);
                quoteButton.setSelected(quote);
            }
        });

        // Focusing the content shows the toolbar and focusing the title hides it. Losing focus
        // alone changes nothing.
        contentEditor.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    setBottomBarVisible(true);
                }
            }
        });
        titleEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    setBottomBarVisible(false);
                }
            }
        });
        contentEditor.setOnClickEventListener(new RichEditor.OnClickEventListener() {
            @Override
            public boolean onClickEvent() {
                if (appBar.getBottom() > 0) {
                    appBar.setExpanded(false, true);
                    return true;
                }
                return false;
            }
        });
        contentEditor.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // On lift only the emoji panel is closed. With keyboard false, setInputMode
                // neither shows nor hides the keyboard. Returning false lets the editor handle the
                // touch as usual.
                switch (MotionEventCompat.getActionMasked(motionEvent)) {
                    case MotionEvent.ACTION_UP:
                        setInputMode(1, false, false);
                        break;
                }
                return false;
            }
        });
    }


    private void showLifeTip() {
        // Shown once per install; the preference is turned off right after the tooltip is
        // displayed.
        if (PrefCache.getAppBoolean("thread_edit_tooltip", true)) {
            String lifeText = String.format(Locale.CHINA, "%d小时", life / 3600);
            new Tooltip.TooltipBuilder(getActivity())
                    .setAnchor(lifeTimeText)
                    .setText("你可以选择本帖的初始生命，其他同学可以给帖子续命，帖子剩余生命达到" + lifeText + "，帖子将会永生。")
                    .setGravity(80)
                    .setCancelable(true)
                    .build().show();
            PrefCache.putAppBoolean("thread_edit_tooltip", false);
        }
    }

    /**
     * Block a second launch of the same picker until onActivityResult clears the flag.
     */
    private boolean userPickerOpen = false;
    private boolean gamePickerOpen = false;

    /**
     * Sets the guard, closes the emoji panel and opens the inner search screen.
     */
    private void openUserPicker() {
        if (!userPickerOpen) {
            userPickerOpen = true;
            setInputMode(1, false, false);
            InnerSearchActivity.start(getActivity(), 2, 1);
        }
    }

    private void openGamePicker() {
        if (!gamePickerOpen) {
            gamePickerOpen = true;
            setInputMode(1, false, false);
            InnerSearchActivity.start(getActivity(), 1, 2);
        }
    }

    /**
     * Turns syncing off before loading the title and HTML, so these loads skip one draft save per
     * field. It also shows life in hours, 7200 as 2, and enables the life picker only in mode 1.
     */
    private void bindInfo() {
        setSyncEnabled(false);
        titleEdit.setText(editInfo.title);
        contentEditor.setHtml(editInfo.content);

        updatePublishButton();

        lifeTimeText.setText(String.format(Locale.CHINA, "%d小时", editInfo.life / 3600));
        switch (mode) {
            case 1:
                // The life row becomes tappable through a throttled click stream that opens the
                // life picker.
                RxView.clicks(lifeLayout)
                        .throttleFirst(500, TimeUnit.MILLISECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<Void>() {
                            @Override
                            public void call(Void aVoid) {
                                pickLife();
                            }
                        });
                lifeIcon.setVisibility(View.VISIBLE);
                lifeDesc.setEnabled(true);
                lifeDescIcon.setEnabled(true);
                showLifeTip();
                break;
            // In mode 2 the life row stays read-only: the icon is hidden and the description is
            // disabled.
            case 2:
                lifeIcon.setVisibility(View.GONE);
                lifeDesc.setEnabled(false);
                lifeDescIcon.setEnabled(false);
                break;
        }

    }

    private void pickLife() {
        // Applies the chosen life only in mode 1 and updates the hour label; a dismissed dialog
        // emits nothing.
        createLifeChooser().subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer chosenLife) {
                if (mode == 1) {
                    editInfo.life = chosenLife;

                    lifeTimeText.setText(String.format(Locale.CHINA, "%d小时", editInfo.life / 3600));
                }
            }
        });
    }

    /**
     * Each subscription builds and shows a new list dialog. A tap emits the chosen life once,
     * completes and dismisses. The current life is passed in so its row shows as checked.
     */
    Observable<Integer> createLifeChooser() {
        return Observable.create(new Observable.OnSubscribe<Integer>() {
            @Override
            public void call(final Subscriber<? super Integer> subscriber) {
                subscriber.onStart();

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_lists, null);
                dialogBuilder.setView(dialogView);

                TextView titleView = (TextView) dialogView.findViewById(R.id.dialog_title);
                titleView.setText("选择帖子生命");

                ListView listView = (ListView) dialogView.findViewById(R.id.dialog_pack_list);
                final AlertDialog dialog = dialogBuilder.create();
                listView.setAdapter(new LifeListAdapter(getActivity(), lifeOptions, editInfo.life));
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        LifeListAdapter adapter = (LifeListAdapter) parent.getAdapter();
                        // Null when the position is outside the option list.
                        Integer selected = adapter.getLifeAt(position);
                        subscriber.onNext(selected);
                        subscriber.onCompleted();

                        dialog.dismiss();
                    }
                });

                dialog.show();
            }
        });
    }

    /**
     * Every call in this class passes source 1, which lets the method hide or show the soft
     * keyboard itself. With keyboard on, emoji picks between the panel and the keyboard; with
     * keyboard off, only the panel is closed.
     */
    private void setInputMode(int source, boolean showKeyboard, boolean showEmoji) {
        Logger.info("setKeyboardEnable:" + source + ",keyboard:" + showKeyboard + ",emoji:" + showEmoji);
        emojiShown = showEmoji;
        keyboardShown = showKeyboard;
        if (keyboardShown) {
            if (emojiShown) {
                // The panel appears 250 ms later, giving the keyboard time to hide first, and the
                // tip is raised 250 dp to sit above it.
                Observable.timer(250, TimeUnit.MILLISECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<Long>() {
                            @Override
                            public void call(Long aLong) {
                                emojiLayout.setVisibility(View.VISIBLE);
                                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) tipView.getLayoutParams();
                                layoutParams.bottomMargin = CommonUtils.dpToPx(250);
                                tipView.setLayoutParams(layoutParams);
                            }
                        });
                emojiButton.setSelected(true);
                if (source == 1) {
                    CommonUtils.hideKeyboard(contentEditor);
                }
            } else {
                // Without emoji, the panel goes away at once, the tip returns to 30 dp and the
                // keyboard is requested.
                emojiLayout.setVisibility(View.GONE);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) tipView.getLayoutParams();
                layoutParams.bottomMargin = CommonUtils.dpToPx(30);
                tipView.setLayoutParams(layoutParams);
                emojiButton.setSelected(false);
                if (source == 1) {
                    CommonUtils.showKeyboard(contentEditor);
                }
            }

            // once the keyboard or emoji panel has settled, fit the editor above the bottom bar
            Observable.timer(500, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<Long>() {
                        @Override
                        public void call(Long aLong) {
                            int[] location1 = new int[2];
                            bottomBar.getLocationOnScreen(location1);
                            int[] location2 = new int[2];
                            contentEditor.getLocationOnScreen(location2);
                            // Distance from the editor's top to the bottom bar, converted to dp;
                            // for example 1600 px minus 400 px at density 3 is 400, minus 25 gives
                            // 375.
                            int h1 = (int) ((location1[1] - location2[1]) / CommonUtils.getScreenDensity());
                            int offset = h1 - 25;
                            contentEditor.setVisibleHeight(offset);
                        }
                    });

        } else {
            emojiLayout.setVisibility(View.GONE);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) tipView.getLayoutParams();
            layoutParams.bottomMargin = CommonUtils.dpToPx(30);
            tipView.setLayoutParams(layoutParams);
            emojiButton.setSelected(false);
        }
    }


    /**
     * Stores the state. Showing waits 100 ms and hiding is immediate. The tip visibility is
     * recomputed in both cases.
     */
    private void setBottomBarVisible(boolean visible) {
        bottomBarShown = visible;
        if (bottomBarShown) {
            Observable.timer(100, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<Long>() {
                        @Override
                        public void call(Long aLong) {
                            bottomBar.setVisibility(View.VISIBLE);
                            updateBottomBar();
                        }
                    });
        } else {
            bottomBar.setVisibility(View.GONE);
            updateBottomBar();
        }

    }

    @Override
    public void onEmojiSelected(Emoticon emoticon) {
        presenter.getItemManager().applyAction(4, editInfo, emoticon.getCode(), contentEditor);
    }

    /**
     * Lists life options as hours, with a check on the row equal to the current life.
     */
    class LifeListAdapter extends BaseAdapter {
        Context context;
        ArrayList<Integer> options;
        LayoutInflater inflater = null;
        /**
         * The life value whose row shows the check icon; set from editInfo.life when the dialog is
         * built.
         */
        int selectedLife = -1;

        private LifeListAdapter(Context ctx, ArrayList<Integer> options, int selectedLife) {
            this.context = ctx;
            this.options = options;
            this.inflater = LayoutInflater.from(ctx);
            this.selectedLife = selectedLife;
        }

        @Override
        public int getCount() {
            return options != null ? options.size() : 0;
        }

        /**
         * Bounds-checked lookup; a null list or out-of-range index yields null.
         */
        public Integer getLifeAt(int i) {
            if (options != null && i >= 0 && i < options.size()) {
                return options.get(i);
            }
            return null;
        }

        @Override
        public Object getItem(int i) {
            return getLifeAt(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            View view = convertView;
            ViewHolder holder = null;
            if (view == null) {
                view = inflater.inflate(R.layout.item_dialog_list, null);
                holder = new ViewHolder();
                holder.label = (TextView) view.findViewById(R.id.text);
                holder.checkIcon = (KzTintableImageView) view.findViewById(R.id.check);

                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            Integer life = getLifeAt(i);
            holder.label.setText(String.format(Locale.CHINA, "%d小时", life / 3600));
            holder.checkIcon.setSelected(life == selectedLife);

            return view;
        }

        class ViewHolder {
            TextView label;
            KzTintableImageView checkIcon;
        }
    }

    /**
     * Opens the link dialog. A non-empty selection marks an edit, so the URL field is prefilled
     * with it and the second field with linkUrl. Confirming updates the existing link or inserts a
     * new one.
     */
    private void showLinkDialog(String selection, String linkUrl) {
        boolean isEdit = !TextUtils.isEmpty(selection);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_link, null);
        builder.setView(view);
        builder.setCancelable(true);
        final AlertDialog dialog = builder.create();
        dialog.show();

        EditText urlText = (EditText) view.findViewById(R.id.url);
        EditText titleText = (EditText) view.findViewById(R.id.title);
        Button positiveButton = (Button) view.findViewById(R.id.dialog_positive_btn);
        urlText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String url = editable.toString();
                // The confirm button follows UrlValidator on each URL change.
                boolean enabled = UrlValidator.isValidUrl(url);
                positiveButton.setEnabled(enabled);
            }
        });

        if (isEdit) {
            urlText.setText(selection);
        }
        if (!TextUtils.isEmpty(linkUrl)) {
            titleText.setText(linkUrl);
        }

        Button negativeButton = (Button) view.findViewById(R.id.dialog_negative_btn);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        RxView.clicks(positiveButton)
                .throttleFirst(500L, TimeUnit.MILLISECONDS)
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Void>() {
                    @Override
                    public void call(Void aVoid) {
                        String link = urlText.getText().toString();
                        if (!TextUtils.isEmpty(link)) {
                            Uri uri = Uri.parse(link);
                            if (uri.getScheme() == null) {
                                link = "http://" + link;
                            }

                            String hint = titleText.getText().toString();
                            // An empty title falls back to the final URL, so the link text is
                            // never blank.
                            if (TextUtils.isEmpty(hint)) {
                                hint = link;
                            }
                            if (isEdit) {
                                contentEditor.updateLink(link, hint);
                            } else {
                                contentEditor.insertLink(link, hint);
                            }
                            dialog.dismiss();
                        }
                    }
                });

    }

}
