/*
 * Runs the screen for writing one comment: a rich HTML editor, a two-page emoji panel that swaps
 * with the soft keyboard, at most one inserted picture, and sending through CommentEditPresenter.
 * onCreate reads the intent extras, builds the editor, then creates and starts the presenter,
 * which calls back through viewCallback. showEditInfo stores editInfo and wires the send button;
 * send submits editInfo with the current editor HTML. After a successful send, clearInput empties
 * the editor, sets result 10 and leaves through onBackPressed, which saves the draft. editInfo
 * stays null until the presenter delivers it, and the sending flag blocks repeated submissions.
 */
package com.netease.bluebox.comment.edit;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.netease.bluebox.R;
import com.netease.bluebox.activity.SecondaryBaseActivity;
import com.netease.bluebox.domain.model.CommentEditInfo;
import com.netease.bluebox.emoji.KzEmojiGridFragment;
import com.netease.bluebox.richeditor.RichEditor;
import com.netease.bluebox.view.LoadingView;
import com.netease.bluebox.view.ViewPagerIndicator;
import com.trello.rxlifecycle.ActivityEvent;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

import unnamed.CommonUtils;
import unnamed.ActivityErrorReporter;
import unnamed.CommentEditContract;
import unnamed.CommentEditPresenter;
import unnamed.BasePresenter;
import unnamed.Emoticon;
import unnamed.FaceEmoticons;
import unnamed.MoodEmoticons;
import unnamed.RichTextUtils;
import unnamed.ImageHelper;
import unnamed.VectorDrawableUtils;
import unnamed.ToastUtils;
import unnamed.MessageCallback;

public class CommentEditActivity extends SecondaryBaseActivity implements KzEmojiGridFragment.OnEmojiSelectedListener {

    /**
     * Serves a fixed list of emoji grid fragments by position; a null list counts as zero pages.
     */
    class EmojiPagerAdapter extends FragmentStatePagerAdapter {

        private List<KzEmojiGridFragment> emojiFragments;

        EmojiPagerAdapter(FragmentManager fragmentManager, List<KzEmojiGridFragment> fragments) {
            super(fragmentManager);
            emojiFragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            return emojiFragments.get(position);
        }

        @Override
        public int getCount() {
            return emojiFragments == null ? 0 : emojiFragments.size();
        }

    }

    /**
     * The extra keys must match those read in readIntentExtras; the caller gets requestCode back
     * in its onActivityResult, with result 10 when a comment was sent.
     */
    public static void start(Activity activity, int requestCode, int id, String type, String articleTitle, boolean openKeyboard) {
        Intent intent = new Intent(activity, CommentEditActivity.class);
        intent.putExtra("id", id);
        intent.putExtra("type", type);
        intent.putExtra("keyboard", true);
        intent.putExtra("title", articleTitle);
        activity.startActivityForResult(intent, requestCode);
    }

    @Bind(R.id.content)
    RichEditor mEditorContent;

    @Bind(R.id.emoji_layout)
    View mViewChunkEmoji;

    @Bind(R.id.emoji_pager)
    ViewPager mEmojiPager;

    @Bind(R.id.emoji_indicator)
    ViewPagerIndicator mEmojiIndicator;

    @Bind(R.id.emoji)
    View mEmojiBtn;

    @Bind(R.id.loading)
    LoadingView mLoadingView;

    /**
     * Stays -1 if the intent has no "id" extra, and is passed as-is to the presenter.
     */
    private int commentId = -1;
    private String type = "";
    private String title = "";
    private boolean keyboardRequested = false;
    private boolean emojiShown = false;
    /**
     * Null until the presenter calls showEditInfo; onPicture and onBackPressed check for that
     * before writing content.
     */
    private CommentEditInfo editInfo;

    private CommentEditPresenter presenter;
    private EmojiPagerAdapter emojiAdapter;

    // 图片处理的回调逻辑
    @OnClick(R.id.picture)
    void onPicture() {

        // 在选择图片前，先拿到之前输入的文字，保存到 edit info 里面去
        if (editInfo != null) {
            editInfo.content = RichTextUtils.stripNewlines(mEditorContent.getHtml());
        }

        // Only one picture is allowed per comment, so with one already present a toast is shown
        // instead. The request code 102 must match the check in onActivityResult.
        if (presenter.hasNoImages()) {
            // 102 为选择本地图片的请求码
            ImageHelper.pickImageFromActivity(this, 102);
        } else {
            ToastUtils.showToast(this, "评论仅支持插入1张图");
        }
    }

    @OnClick(R.id.emoji)
    void onEmoji() {
        toggleEmojiPanel();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment_edit);
        // Binding must follow setContentView, and the extras must be read before initAppBar, which
        // takes title.
        ButterKnife.bind(this);
        readIntentExtras();

        initAppBar(R.id.appbar, VectorDrawableUtils.getTintedVector(R.drawable.icon_72_goback, R.color.ColorIconSecondary), title, null, null, null, "");
        setupEditor();
        // appBarIcon comes from the base activity and exists only after initAppBar; routing it to
        // onBackPressed means the draft is saved there too.
        appBarIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CommentEditActivity.this.onBackPressed();
            }
        });

        // viewCallback is a field initializer, so it already exists here; start begins the
        // exchange whose results arrive through it.
        presenter = new CommentEditPresenter(viewCallback, commentId, type);
        presenter.start();

        // Page 0 holds the face emoticons and page 1 the mood emoticons; the indicator follows
        // whichever page the pager shows.
        emojiAdapter = new EmojiPagerAdapter(getSupportFragmentManager(),
            Arrays.asList(KzEmojiGridFragment.newInstance(FaceEmoticons.emoticons),
                KzEmojiGridFragment.newInstance(MoodEmoticons.emoticons)));
        mEmojiPager.setAdapter(emojiAdapter);
        mEmojiIndicator.setViewPager(mEmojiPager);

        // After 200 ms the editor gets focus and the keyboard with the emoji panel hidden; binding
        // to DESTROY drops the timer if the activity is destroyed first.
        Observable.timer(200, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(AndroidSchedulers.mainThread())
            .compose(this.<Long>bindUntilEvent(ActivityEvent.DESTROY))
            .subscribe(new Action1<Long>() {
                @Override
                public void call(Long tick) {
                    setEmojiPanelVisible(true, false);
                }
            });
    }

    @Override
    public void onBackPressed() {
        // Avoids saving a draft again while the activity is already closing.
        if (isDestroyed() || isFinishing()) {
            return;
        }
        // Once the edit info has arrived, the current editor text is saved as a draft on every
        // back press. This includes the back press triggered after a successful send, which
        // happens after the editor has been cleared.
        if (editInfo != null) {
            editInfo.content = RichTextUtils.stripNewlines(mEditorContent.getHtml());
            presenter.saveDraft(editInfo);
        }

        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful image pick with returned data is handled; a cancelled pick does
        // nothing.
        if (requestCode == 102
            && resultCode == Activity.RESULT_OK && data != null) {

            Uri uri = data.getData();
            // The file name is the current time in whole seconds, e.g. 1234567 ms gives "1234", so
            // two picks in the same second get the same name.
            String filename = Integer.toString((int) (System.currentTimeMillis() / 1000));
            String path = ImageHelper.copyUriToUploadFile(uri, filename);
            if (!CommonUtils.isEmpty(path)) {
                RichTextUtils.insertLocalImageFile(editInfo, mEditorContent, "file://" + path, path);
            } else {
                ToastUtils.showToast(this, "选择图片失败");
            }
        }
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        // getStringExtra returns null for a missing key, so type and title can end up null despite
        // their "" defaults.
        commentId = intent.getIntExtra("id", -1);
        keyboardRequested = intent.getBooleanExtra("keyboard", false);
        type = intent.getStringExtra("type");
        title = intent.getStringExtra("title");
    }

    /**
     * Called only from showEditInfo, so send cannot run before editInfo exists.
     */
    private void setupSendButton() {
        appBarTextBtn.setText("发表");
        appBarTextBtn.setTextColor(getResources().getColorStateList(R.color.text_appbar));
        appBarTextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                send();
            }
        });
    }

    @Override
    public void onDestroy() {
        // The presenter is stopped before the views are unbound.
        presenter.stop();
        ButterKnife.unbind(this);
        super.onDestroy();
    }

    @Override
    public String getPageName() {
        return "CommentEdit";
    }

    private void setupEditor() {
        mEditorContent.setPadding(20, 20, 20, 20);
        mEditorContent.setEditorBackgroundColor(getResources().getColor(R.color.ColorBgCard));
        mEditorContent.setEditorFontColor(getResources().getColor(R.color.ColorBody));
        mEditorContent.setPlaceholder("写下你的评论~");
        mEditorContent.setPlaceholderColor(getResources().getColor(R.color.ColorTip));
        mEditorContent.setOnEventListener(new RichEditor.OnEventListener() {
            @Override
            public void onFocusChange(boolean b) {
            }

            @Override
            public void onTextChange(String s) {
                // Each text change re-checks the content, so the send button is enabled only while
                // something is typed.
                updateSendButtonState();
            }

            @Override
            public void onImageClick(String s, String s1) {
            }

            @Override
            public void onLinkClick(String s, String s1) {
            }
        });
        // Lifting a finger on the editor switches back to keyboard mode and hides the emoji panel.
        // Returning false lets the editor still handle the touch itself.
        mEditorContent.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                int action = MotionEventCompat.getActionMasked(event);
                switch (action) {
                    case MotionEvent.ACTION_UP: {
                        setEmojiPanelVisible(true, false);
                    }
                    break;
                    default:
                        break;
                }
                return false;
            }
        });
    }

    /**
     * Code 101 (a refused or failed send) is shown as a toast and resets the sending flag so the
     * send button can submit again. Every other code shows a dialog that leaves the page.
     */
    MessageCallback errorHandler = new ActivityErrorReporter(this) {
        // 错误码 101 不在此处提示，只重置发送状态
        @Override
        public boolean shouldGoBack(int code) {
            return code != 101;
        }
        @Override
        public void onCodeMessage(int code, String msg) {
            super.onCodeMessage(code, msg);
            if (code == 101) {
                sending = false;
            }
        }
    };

    /**
     * The presenter's view of this activity; every callback reads or changes the activity's
     * fields.
     */
    CommentEditContract.ContractView viewCallback = new CommentEditContract.ContractView() {
        @Override
        public void setPresenter(CommentEditContract.Presenter presenter) {
            bindPresenter((CommentEditContract.Presenter) presenter);
        }

        @Override
        public MessageCallback getErrorCallback() {
            return errorHandler;
        }

        @Override
        public void showEditInfo(CommentEditInfo commentEditInfo) {
            // editInfo must be set before showContent, which reads its content.
            editInfo = commentEditInfo;
            showContent();
            setupSendButton();
            updateSendButtonState();
        }

        @Override
        public void clearInput() {
            ToastUtils.showSuccessDialog(CommentEditActivity.this, "评论发送成功", new ToastUtils.DialogCallback() {
                @Override
                public void onDismiss() {
                    // Runs only when the success dialog is dismissed. The result is set before
                    // onBackPressed finishes the activity so the caller receives it.
                    mEditorContent.setHtml("");
                    // 10 表示评论已发送
                    setResult(10);
                    onBackPressed();
                }
            });
        }

        @Override
        public void setSubmitting(boolean submitting) {
            // The bound views are null after unbind, so late calls from the presenter are ignored.
            if (mLoadingView == null) {
                return;
            }

            if (submitting) {
                // The fade-in starts only if the view is not already showing, so repeated true
                // calls don't restart it.
                if (!mLoadingView.isShowing()) {
                    mLoadingView.showLoadingState(true);
                    mLoadingView.startAnimation(
                            AnimationUtils.loadAnimation(CommentEditActivity.this, android.R.anim.fade_in));
                }
            } else if (mLoadingView.isShowing()) {
                mLoadingView.startAnimation(
                        AnimationUtils.loadAnimation(CommentEditActivity.this, android.R.anim.fade_out));

                // Hiding waits 200 ms so the fade-out can play; bindToLifecycle drops the timer if
                // the activity ends first.
                Observable.timer(200, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .compose(bindToLifecycle())
                    .subscribe(new Action1<Long>() {
                        @Override
                        public void call(Long tick) {
                            mLoadingView.hide();
                        }
                    });
            }
        }

        @Override
        public void showUploadProgress(float fraction) {
            if (mLoadingView.isShowing()) {
                // The fraction is printed as given with two decimals, and %% yields a literal
                // percent sign, e.g. 0.5 becomes "已上传 0.50 %".
                mLoadingView.setErrorText(String.format("已上传 %.2f %%", fraction));
            }
        }

        public void bindPresenter(CommentEditContract.Presenter presenter) {
        }
    };

    /**
     * Set by send and reset only by error code 101, so after any other outcome the button does not
     * submit again.
     */
    private boolean sending = false;

    private void send() {
        if (!sending) {
            sending = true;

            // Assumes editInfo is set, which holds because the send button is wired only in
            // showEditInfo.
            editInfo.content = RichTextUtils.stripNewlines(mEditorContent.getHtml());
            presenter.submit(editInfo);
        }
    }

    private void updateSendButtonState() {
        String content = RichTextUtils.stripNewlines(mEditorContent.getHtml());
        // The button is enabled exactly when the stripped HTML is non-empty.
        appBarTextBtn.setEnabled(!TextUtils.isEmpty(content));
    }

    private void showContent() {
        mEditorContent.setHtml(editInfo.content);
    }

    /**
     * (true, true): the keyboard hides at once and the emoji panel appears after 250 ms. (true,
     * false): the panel is hidden and the editor takes focus with the keyboard. visible false: the
     * panel is hidden and the editor loses focus. In each case the emoji button's selected state
     * matches emojiShown.
     */
    private void setEmojiPanelVisible(boolean visible, boolean showEmoji) {
        emojiShown = showEmoji;
        keyboardRequested = visible;

        if (keyboardRequested) {
            if (emojiShown) {
                Observable.timer(250, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .compose(this.<Long>bindUntilEvent(ActivityEvent.DESTROY))
                    .subscribe(new Action1<Long>() {
                        @Override
                        public void call(Long tick) {
                            mViewChunkEmoji.setVisibility(View.VISIBLE);
                        }
                    });
                CommonUtils.hideKeyboard(mEditorContent);
            } else {
                mViewChunkEmoji.setVisibility(View.GONE);
                mEditorContent.focusEditor();
                CommonUtils.showKeyboard(mEditorContent);
            }
            mEmojiBtn.setSelected(emojiShown);
        } else {
            mViewChunkEmoji.setVisibility(View.GONE);
            mEmojiBtn.setSelected(false);
            mEditorContent.clearFocusEditor();
        }
    }

    private void toggleEmojiPanel() {
        // The panel is always kept in the visible mode and only the emoji/keyboard choice flips,
        // e.g. emojiShown false becomes true and the panel opens.
        setEmojiPanelVisible(true, !emojiShown);
    }

    @Override
    public void onEmojiSelected(Emoticon emoticon) {

        // The emoticon with code point 0x1F519 acts as the panel's delete key. It removes the
        // character before the cursor instead of inserting itself.
        String deleteCode = Emoticon.codePointToString(0x1F519);

        if (emoticon.getCode().equals(deleteCode)) {
            mEditorContent.deleteBackward();
        } else {
            mEditorContent.insertText(emoticon.getCode());
        }
    }

}
