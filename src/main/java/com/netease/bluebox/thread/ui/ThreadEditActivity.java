/*
 * Runs a thread create/edit screen as a stack of fragments for content editing, group selection
 * and image selection, with the stage field recording which one is on top. onCreate reads the
 * launch extras and then shows the content stage, which builds the content fragment together with
 * its ThreadEditPresenterImpl and the shared ImageUploadPresenter. Fragments report back through
 * fragmentListener and errorCallback, and the content presenter drives screen state through
 * contentView. Upload events go out to every attached fragment through fragmentsViewListener. Back
 * and publish clicks switch stages or submit, and a finished submit closes this screen and opens
 * ThreadDetailActivity.
 */
package com.netease.bluebox.thread.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.jakewharton.rxbinding.view.RxView;
import com.netease.bluebox.R;
import com.netease.bluebox.activity.SecondaryBaseActivity;
import com.netease.bluebox.data.ImageFile;
import com.netease.bluebox.domain.model.ThreadEditInfo;
import com.netease.bluebox.thread.edit.ThreadEditFragmentBase;
import com.netease.bluebox.thread.edit.ThreadEditFragmentContent;
import com.netease.bluebox.thread.edit.ThreadEditFragmentGroup;
import com.netease.bluebox.thread.edit.ThreadEditFragmentImage;
import com.netease.bluebox.view.LoadingView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

import unnamed.ErrorReporter;
import unnamed.ImageEditContract;
import unnamed.ImageUploadPresenter;
import unnamed.MessageCallback;
import unnamed.BasePresenter;
import unnamed.TeamListContract;
import unnamed.TeamListPresenterImpl;
import unnamed.ThreadEditorContract;
import unnamed.ThreadEditPresenterImpl;
import unnamed.ToastUtils;
import unnamed.VectorDrawableUtils;

public class ThreadEditActivity extends SecondaryBaseActivity {
    @Bind(R.id.loading)
    LoadingView mLoadingView;
    @Bind(R.id.waitting)
    LoadingView mWattingView;
    /**
     * True while a submit is pending, set through contentView.setSubmitEnabled; requestSubmit
     * ignores publish clicks while it holds.
     */
    boolean isWaiting = false;

    @Override
    public String getPageName() {
        return "ThreadEdit";
    }

    // 跳转到创建界面
    public static void startNewThread(Activity act, int gId, int type, ArrayList<Integer> lifeListIds, int init_selected, boolean enableChangeOption) {
        // Builds the new-mode launch with thread id 0. A gId of -1 makes onCreate set isCreating,
        // so publishing first opens group selection. The extra keys must match the ones read in
        // readIntent.
        Intent intent = new Intent(act, ThreadEditActivity.class);
        intent.putExtra("g", gId);
        intent.putExtra("type", type);
        intent.putIntegerArrayListExtra("life", lifeListIds);
        intent.putExtra("i", init_selected);
        intent.putExtra("mode", MODE_NEW);
        intent.putExtra("id", 0);
        intent.putExtra("enable_option", enableChangeOption);
        act.startActivity(intent);
    }

    // 跳转到编辑话题界面
    public static void startEditThread(Activity act, int threadId, boolean enableChangeOption) {
        // Edit mode carries only the thread id and the "p" flag, so readIntent falls back to group
        // -1, type 2, index 0 and an empty life list.
        Intent intent = new Intent(act, ThreadEditActivity.class);
        intent.putExtra("mode", MODE_EDIT);
        intent.putExtra("id", threadId);
        intent.putExtra("p", true);
        intent.putExtra("enable_option", enableChangeOption);
        act.startActivity(intent);
    }

    /**
     * Runs when an error dialog is dismissed, with that dialog's action code. Codes 3, 5 and 9
     * keep the editor open, and any other code goes through onBackPressed as if back were pressed.
     */
    void handleAction(int code) {
        switch (code) {
            case 3:
            case 5:
            case 9:
                // 这些情况下什么都不做
                break;
            default:
                onBackPressed();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Forces the window out of fullscreen before the content view is set.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // readIntent runs before super.onCreate and before showFragment, so mode, ids and lifeList
        // are filled in when the content fragment and presenter are built.
        readIntent();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_thread_edit);
        /***
         * 初始化ButterKnife所注入的id
         */
        ButterKnife.bind(this);
        // 初始化变量
        switch (mode) {
            case MODE_NEW:
                // Only a new thread without a group id (-1) counts as creating. isCreating must be
                // set before showFragment because it is passed into the content fragment.
                isCreating = groupId == -1;
                break;
            default:
                isCreating = false;
                break;
        }
        // 设置导航栏 和 返回事件 和 发布按钮
        initAppBar(R.id.appbar, VectorDrawableUtils.getTintedVector(R.drawable.icon_72_goback,
                R.color.ColorIconSecondary), "", null, null, null, "");
        // 显示内容界面
        showFragment(STAGE_CONTENT);
        // The app bar icon goes through the same stage-aware back logic as the system back key.
        appBarIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // 加载失败重试
        mLoadingView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Retry on the loading view re-runs editor initialization on the content
                // presenter.
                contentPresenter.initEditor();
            }
        });
        // The loading overlay covers the full screen, and both overlays use the card background
        // color.
        mLoadingView.setFullScreen(true);
        mLoadingView.setBgColor(R.color.ColorBgCard);
        mWattingView.setBgColor(R.color.ColorBgCard);
    }

    @Override
    public void onBackPressed() {

        // Back is ignored while the activity is finishing or destroyed, so finish() and
        // ThreadDetailActivity.start are not run again.
        if (isDestroyed() || isFinishing()) {
            return;
        }
        boolean doBack = true;
        switch (stage) {

            // 内容界面，由fragment决定是否返回
            case STAGE_CONTENT: {
                // In the content stage the fragment decides: selectGroup(true) returns whether
                // leaving is allowed.
                if (currentFragment != null)
                    doBack = currentFragment.selectGroup(true);
                break;
            }
            // 圈组选择界面 或 图片选择页面，回到内容界面
            case STAGE_SELECT_GROUP:
            case STAGE_SELECT_IMAGE: {
                // Leaving group or image selection. The first fragment in the manager is the
                // content fragment, because it was added first without a back stack entry. It
                // becomes current again and refreshes its publish button, hint and state. Then
                // super.onBackPressed pops the back stack entry that hid it.
                stage = STAGE_CONTENT;
                List<Fragment> fragments = getSupportFragmentManager().getFragments();
                if (fragments != null && !fragments.isEmpty()) {
                    currentFragment = (ThreadEditFragmentBase) fragments.get(0);
                }
                currentFragment.updatePublishButton();
                currentFragment.showGroupHint();
                currentFragment.onPrepare();
                doBack = false;
                super.onBackPressed();
                break;
            }

        }
        // In edit mode, leaving reopens the detail screen for the same thread instead of returning
        // to the previous activity; new mode uses default back handling.
        if (doBack) {
            if (mode == MODE_EDIT) {
                finish();
                ThreadDetailActivity.start(this, threadId, "back", true);
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    public void onDestroy() {
        // contentPresenter is set because onCreate shows the content stage. groupPresenter exists
        // only after the group stage was shown, hence the null check.
        contentPresenter.stop();
        if (null != groupPresenter) {
            groupPresenter.stop();
        }
        ButterKnife.unbind(this);
        super.onDestroy();
    }

    /**
     * Stage ids, also passed to showFragment; stage stays 0 until onCreate shows the content
     * stage.
     */
    private static final int STAGE_CONTENT = 1;
    private static final int STAGE_SELECT_GROUP = 2;
    private static final int STAGE_SELECT_IMAGE = 3;
    ThreadEditPresenterImpl contentPresenter;
    TeamListPresenterImpl groupPresenter;
    ImageUploadPresenter commonPresenter;
    private int stage = 0;
    private boolean isCreating = false;
    /**
     * Values of the "mode" extra; readIntent defaults to MODE_NEW.
     */
    private static final int MODE_NEW = 1, MODE_EDIT = 2;
    private ArrayList<Integer> lifeList = new ArrayList<Integer>();
    private int initialIndex = 0;
    /**
     * Receives events from the stage fragments and maps them onto the app bar, the content
     * presenter and stage switches.
     */
    private ThreadEditFragmentBase.Callback fragmentListener = new ThreadEditFragmentBase.Callback() {

        @Override
        public void showHint(String hint) {
            // Fragments set the app bar title here, and the publish button text and enabled state
            // through setPublishButton.
            appBarTitle.setText(hint);
        }

        @Override
        public void setPublishButton(String hint, boolean enable) {
            appBarTextBtn.setText(hint);
            appBarTextBtn.setEnabled(enable);
        }

        @Override
        public void onGroupSelected(int selectedId, boolean backToContent) {
            // The group choice goes to the content presenter, with backToContent forwarded
            // unchanged.
            contentPresenter.setGroupTarget(selectedId, backToContent);
        }

        @Override
        public void onCancel() {
            // onCancel opens the image selection stage on top of the current fragment.
            showFragment(STAGE_SELECT_IMAGE);
        }

        @Override
        public void showError(String message) {
        	// Passes the message to commonPresenter.removeImageInfo, then hands the same string to
        	// setDraftText on every attached fragment. Each one is cast to ThreadEditFragmentBase,
        	// so only such fragments may be attached.
        	commonPresenter.removeImageInfo(message);
       		List<Fragment> fragments = getSupportFragmentManager().getFragments();
       		if (fragments != null) {
       			for (Fragment f : fragments) {
       				if (f != null) {
       					((ThreadEditFragmentBase)f).setDraftText(message);
       				}
       			}
       		}
        }
    };

    /**
     * 切换到指定界面
     *
     * @param type 1:内容 2:圈组选择 3:图片选择
     */
    private void showFragment(int type) {

        // The new stage is recorded first because onBackPressed and the publish click read it.
        // isFirstAttach is true only on the call from onCreate, before any fragment exists.
        stage = type;
        boolean isFirstAttach = currentFragment == null;

        ThreadEditFragmentBase fragment = null;

        switch (stage) {
            case STAGE_CONTENT:
                // Each content stage builds a fresh fragment and a fresh content presenter that
                // uses it as its view, plus a new upload presenter whose view is
                // fragmentsViewListener.
                fragment = new ThreadEditFragmentContent();
                ((ThreadEditFragmentContent) fragment).setup(errorCallback, contentView,
                        fragmentListener, mode, lifeList, initialIndex, isCreating);
                contentPresenter = new ThreadEditPresenterImpl((ThreadEditorContract.ThreadEditView) fragment, mode,
                        threadId, groupId, threadType, lifeList);
                {
                    // commonPresenter is created only here and the image stage reuses it, so the
                    // content stage must be shown first, which onCreate does.
                    commonPresenter = new ImageUploadPresenter(fragmentsViewListener);
	                if (null != fragment.getEditData()) {
	                    fragment.getEditData().setPresenter(commonPresenter);
	                }
                }
                break;
            case STAGE_SELECT_GROUP:
                fragment = new ThreadEditFragmentGroup();
                ((ThreadEditFragmentGroup) fragment).initialize(errorCallback, fragmentListener);
                // The group presenter uses the group fragment as its view and is stopped in
                // onDestroy.
                groupPresenter = new TeamListPresenterImpl((TeamListContract.TeamListView) fragment);
                break;
            case STAGE_SELECT_IMAGE:
                fragment = new ThreadEditFragmentImage();
                ((ThreadEditFragmentImage) fragment).bindModel(errorCallback, fragmentListener);
                if (null != fragment.getEditData()) {
                    fragment.getEditData().setPresenter(commonPresenter);
                }
                break;
        }
        // For any type other than 1, 2 or 3 nothing is attached and currentFragment keeps its old
        // value.
        if (fragment != null) {
            FragmentManager ft = getSupportFragmentManager();
            if (isFirstAttach) {
                // The first fragment is added without a back stack entry, so popping the back
                // stack never removes the content fragment.
                ft.beginTransaction().add(R.id.fragment_container, fragment).commit();
            } else {
                FragmentTransaction transaction = ft.beginTransaction();
                transaction.setCustomAnimations(R.anim.anim_right_in, R.anim.anim_right_out,
                        R.anim.anim_fragment_in, R.anim.anim_fragment_out);
                // Later stages hide the current fragment instead of removing it and go on the back
                // stack, so a pop shows the hidden fragment again with its state, which
                // onBackPressed relies on.
                transaction.hide(currentFragment)
                        .add(R.id.fragment_container, fragment)
                        .addToBackStack(null).commit();
            }
            currentFragment = fragment;
        }

    }

    /**
     * The fragment shown most recently; null until the first showFragment call.
     */
    private ThreadEditFragmentBase currentFragment = null;
    /**
     * Set once a submit has finished through contentView.setStatus; it blocks further submits.
     */
    private boolean isClosing = false;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Activity results go only to the current fragment.
        if (currentFragment != null) {
            // show callback on fragment
            currentFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Turns error codes and messages from the fragments into either an inline error on the loading
     * view or a dialog.
     */
    MessageCallback errorCallback = new ErrorReporter() {

        @Override
        public void onCodeValue(int state, int message) {
            // Resolves the numeric message id to text through getMessageFor, then handles it like
            // a text message.
            onCodeMessage(state, getMessageFor(message));
        }

        @Override
        public void onCodeMessage(final int action, String message) {
            // A null or empty message is dropped, so no dialog appears and handleAction is not
            // called.
            if (TextUtils.isEmpty(message)) {
                return;
            }
            // Action 2 shows the error inside the full-screen loading view and resets its click to
            // retry initEditor. Any other action shows a dialog, and on dismiss handleAction
            // decides: action 3 stays, action 4 goes back.
            if (action == 2) {
                mLoadingView.showDefaultError();
                mLoadingView.setErrorText(message);
                mLoadingView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        contentPresenter.initEditor();
                    }
                });
            } else {
                ToastUtils.showDialog(ThreadEditActivity.this, message, new ToastUtils.DialogCallback() {
                    @Override
                    public void onDismiss() {
                        handleAction(action);
                    }
                });
            }
        }
    };

    protected void readIntent() {
        // Defaults when an extra is missing: mode MODE_NEW, group -1, thread id 0, type 2, index 0
        // and "p" false. A missing life list becomes an empty list, so later code never sees null.
        Intent intent = getIntent();
        mode = intent.getIntExtra("mode", MODE_NEW);
        groupId = intent.getIntExtra("g", -1);
        threadId = intent.getIntExtra("id", 0);
        threadType = intent.getIntExtra("type", 2);
        lifeList = intent.getIntegerArrayListExtra("life");
        initialIndex = intent.getIntExtra("i", 0);
        traceOverride = intent.getBooleanExtra("p", false);
        if (lifeList == null) {
            lifeList = new ArrayList<Integer>();
        }
    }

    /**
     * Filled by readIntent at the start of onCreate; these initializers only hold until that call.
     */
    private int mode = MODE_NEW;
    private int threadId = 0;
    private int groupId = -1;
    private int threadType = 0;

    private void bindPublishButton() {
        // publish action
        appBarTextBtn.setTextColor(getResources().getColorStateList(R.color.text_appbar));
        // throttleFirst passes the first click in each 500 ms window and drops the rest, so a
        // double tap sends one submit; clicks are handled on the main thread.
        RxView.clicks(appBarTextBtn).throttleFirst(500, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Void>() {

                    @Override
                    public void call(Void v) {
                        boolean canSubmit = true;
                        if (currentFragment != null) {
                            // The current fragment can veto the click: selectGroup(false) returns
                            // whether to proceed.
                            canSubmit = currentFragment.selectGroup(false);
                        }
                        if (canSubmit) {
                            switch (stage) {
                                case STAGE_CONTENT:
                                    // 如果是新建界面，需要选择圈子
                                    if (isCreating) {
                                        // A new thread without a group opens group selection
                                        // first. The next publish click comes from that stage,
                                        // takes the default branch and submits.
                                        showFragment(STAGE_SELECT_GROUP);
                                    } else {
                                        requestSubmit();
                                    }
                                    break;
                                default:
                                    requestSubmit();
                                    break;
                            }
                        }

                    }
                });
    }

    private void requestSubmit() {
        // Submits only when no submit is pending and the screen is not closing.
        if (!isWaiting && !isClosing) {
            contentPresenter.submit();
        }
    }

    /**
     * View side of the content presenter for screen-level state: publish button wiring, the
     * loading and waiting overlays, and closing after a submit.
     */
    ThreadEditorContract.ThreadEditView contentView = new ThreadEditorContract.ThreadEditView() {
        @Override
        public void setPresenter(ThreadEditorContract.ThreadEditPresenter presenter) {
            // setPresenter delegates to bindPresenter, whose body is empty.
            bindPresenter((ThreadEditorContract.ThreadEditPresenter) presenter);
        }

        public void bindPresenter(ThreadEditorContract.ThreadEditPresenter presenter) {

        }

        @Override
        public MessageCallback getErrorHandler() {
            return null;
        }

        @Override
        public void showEditInfo(ThreadEditInfo info) {
            // The publish button is wired only once edit info arrives, so clicks cannot submit
            // before the editor has loaded.
            bindPublishButton();
        }

        @Override
        public void setStatus(int status) {
            // Called with a status after a submit. It marks the screen as closing and pops the top
            // back stack entry. It then finishes and opens ThreadDetailActivity, passing status
            // where onBackPressed passes threadId.
            isClosing = true;
            if (getSupportFragmentManager() != null && getSupportFragmentManager().getBackStackEntryCount() > 0) {
                getSupportFragmentManager().popBackStackImmediate();
            }
            setTransitionAnim(false);
            finish();
            ThreadDetailActivity.start(ThreadEditActivity.this, status, null, true);
        }

        @Override
        public void setLoading(boolean loading) {
            if (mLoadingView != null) {
                if (loading) {
                    // The fade-in runs only when the overlay is hidden, so repeated true calls
                    // don't restart it.
                    if (!mLoadingView.isShowing()) {
                        mLoadingView.showLoading();
                        mLoadingView.startAnimation(AnimationUtils.loadAnimation(ThreadEditActivity.this, android.R.anim.fade_in));
                    }
                } else {
                    if (mLoadingView.isShowing()) {
                        mLoadingView.startAnimation(AnimationUtils.loadAnimation(ThreadEditActivity.this, android.R.anim.fade_out));
                        // Hiding waits 200 ms after the fade-out starts. bindToLifecycle ends the
                        // timer subscription with the activity lifecycle, so hide is not called
                        // after that.
                        Observable.timer(200, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread())
                                .compose(ThreadEditActivity.this.<Long>bindToLifecycle()).subscribe(new Action1<Long>() {
                            @Override
                            public void call(Long aLong) {
                                mLoadingView.hide();
                            }
                        });
                    }

                }
            }

        }

        @Override
        public void setSubmitEnabled(boolean enabled) {
            // true means a submit is in progress: it sets isWaiting, which blocks requestSubmit,
            // and shows the waiting overlay; false clears both.
            isWaiting = enabled;
            if (mWattingView != null) {
                if (enabled) {
                    if (!mWattingView.isShowing()) {
                        mWattingView.showLoadingState(true);
                    }
                } else {
                    if (mWattingView.isShowing()) {
                        mWattingView.hide();
                    }
                }
            }
        }
    };

    /**
     * View side of the upload presenter. Each callback is forwarded to the editor view returned by
     * getEditData of every attached fragment, hidden stages included.
     */
    ImageEditContract.ImageEditorView fragmentsViewListener = new ImageEditContract.ImageEditorView() {
        @Override
        public void setPresenter(ImageEditContract.ImageEditorPresenter presenter) {
            bindPresenter((ImageEditContract.ImageEditorPresenter) presenter);
        }

        public void bindPresenter(ImageEditContract.ImageEditorPresenter presenter) {
            // Null fragments and fragments without edit data are skipped.
            List<Fragment> fragments = getSupportFragmentManager().getFragments();
            if (fragments != null) {
                for (Fragment f : fragments) {
                    if (f != null) {
                        ImageEditContract.ImageEditorView fragView = ((ThreadEditFragmentBase) f).getEditData();
                        if (fragView != null) {
                            fragView.setPresenter(presenter);
                        }
                    }
                }
            }
        }

        @Override
        public void onUploadProgress(String tag, int current, int total) {
            // Progress for an upload tag, as current out of total, reaches every fragment's editor
            // view.
            List<Fragment> fragments = getSupportFragmentManager().getFragments();
            if (fragments != null) {
                for (Fragment f : fragments) {
                    if (f != null) {
                        ImageEditContract.ImageEditorView fragView = ((ThreadEditFragmentBase) f).getEditData();
                        if (fragView != null) {
                            fragView.onUploadProgress(tag, current, total);
                        }
                    }
                }
            }
        }

        @Override
        public void onUploadSuccess(String tag, ImageFile model) {
            // The uploaded ImageFile is delivered under its tag to each fragment's editor view.
            List<Fragment> fragments = getSupportFragmentManager().getFragments();
            if (fragments != null) {
                for (Fragment f : fragments) {
                    if (f != null) {
                        ImageEditContract.ImageEditorView fragView = ((ThreadEditFragmentBase) f).getEditData();
                        if (fragView != null) {
                            fragView.onUploadSuccess(tag, model);
                        }
                    }
                }
            }
        }

        @Override
        public void onUploadFailed(String tag) {
            List<Fragment> fragments = getSupportFragmentManager().getFragments();
            // The failed tag is forwarded to every attached fragment's editor view.
            for (Fragment f : fragments) {
                if (f != null) {
                    ImageEditContract.ImageEditorView fragView = ((ThreadEditFragmentBase) f).getEditData();
                    if (fragView != null) {
                        fragView.onUploadFailed(tag);
                    }
                }
            }
        }
    };
}
