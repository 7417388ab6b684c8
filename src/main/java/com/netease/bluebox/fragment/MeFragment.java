/*
 * Profile page fragment that shows the signed-in user's nickname, credits, level, avatar and
 * background image, plus badges for unread messages and claimable task awards and a version label
 * that offers an app update. Its central redraw, refreshUserInfo, reads everything from
 * AccountManager's current user and is triggered by view creation, data id 102 from
 * GameDataManager, a successful login, unhiding, and results from the edit-profile and
 * background-upload screens. Listeners for counts, data changes, login and layout are registered
 * in onCreate and onCreateView and removed together in onDestroy. Network calls run on the io
 * scheduler and deliver on the main thread, so callbacks may touch views directly. The
 * refreshOnStart flag lets a returning screen skip one user reload in onStart.
 */
package com.netease.bluebox.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.netease.bluebox.AppContext;
import com.netease.bluebox.R;
import com.netease.bluebox.activity.AboutUsActivity;
import com.netease.bluebox.activity.EditAvatarActivity;
import com.netease.bluebox.activity.MedalExpActivity;
import com.netease.bluebox.activity.MessageListTabActivity;
import com.netease.bluebox.activity.PopupActivity;
import com.netease.bluebox.activity.UploadImageActivity;
import com.netease.bluebox.activity.UserDeliverActivity;
import com.netease.bluebox.api.ApiService;
import com.netease.bluebox.api.ListResponse;
import com.netease.bluebox.api.Response;
import com.netease.bluebox.data.User;
import com.netease.bluebox.view.KzTextView;
import com.netease.bluebox.view.LevelView;

import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import unnamed.AccountManager;
import unnamed.AccountLoginManager;
import unnamed.ActivityErrorReporter;
import android.support.v7.app.AppCompatDelegate;
import unnamed.AppUpdateInfo;
import unnamed.CommonUtils;
import unnamed.GameDataManager;
import unnamed.GameDownloadManager;
import unnamed.IMManager;
import unnamed.ImageHelper;
import unnamed.LoginChecker;
import unnamed.TaskStatusInfo;
import unnamed.ToastUtils;

public class MeFragment extends BaseTopFragment implements GameDataManager.DataListener, IMManager.CountListener, View.OnClickListener {
    private View rootView;
    private SimpleDraweeView backgroundView;
    private SimpleDraweeView avatarView;
    private KzTextView nicknameView;
    private TextView creditView;
    private LevelView levelView;
    private TextView loginView;
    private View messagesView;
    private TextView msgBadgeView;
    private View prizeView;
    private TextView prizeBadgeView;
    private View shareView;
    private View mallView;
    private View deliverView;
    private TextView versionView;
    private View imageMaskView;

    /**
     * Runs on every layout pass of the view tree; while this fragment is visible it hides the soft
     * keyboard using rootView's window token. It is added in onCreateView and removed in
     * onDestroy.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            if (MeFragment.this.isVisible()) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(rootView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    };

    /**
     * onStart reloads user data only while this is true and then sets it back to true, so setting
     * it to false skips exactly one reload. It is cleared before launching login for a guest and
     * after the edit-profile screen returns result code 1.
     */
    private boolean refreshOnStart = true;

    // Message 0 refreshes the user info on the main thread
    private Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            if (message.what == 0) {
                refreshUserInfo();
            }
        }
    };

    @Override
    public String getPageName() {
        return "Personal";
    }

    @SuppressWarnings("unused")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and removed in onDestroy; each count change ends in onCountChanged,
        // which redraws the message badge.
        IMManager.getInstance().addCountListener(this);
    }

    @SuppressWarnings("unused")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_me, container, false);

        backgroundView = (SimpleDraweeView) rootView.findViewById(R.id.me_bg);
        ImageHelper.tintImageView(backgroundView);

        avatarView = (SimpleDraweeView) rootView.findViewById(R.id.me_avatar);
        ImageHelper.tintImageView(avatarView);
        avatarView.setOnClickListener(this);

        nicknameView = (KzTextView) rootView.findViewById(R.id.me_nickname);
        levelView = (LevelView) rootView.findViewById(R.id.me_level);
        levelView.setOnClickListener(this);
        loginView = (TextView) rootView.findViewById(R.id.me_login);
        loginView.setOnClickListener(this);

        messagesView = rootView.findViewById(R.id.me_messages);
        messagesView.setOnClickListener(this);
        msgBadgeView = (TextView) rootView.findViewById(R.id.me_msg_badge);

        prizeView = rootView.findViewById(R.id.me_prize);
        prizeBadgeView = (TextView) rootView.findViewById(R.id.me_prize_badge);
        prizeView.setOnClickListener(this);

        shareView = rootView.findViewById(R.id.share);
        shareView.setOnClickListener(this);

        deliverView = rootView.findViewById(R.id.me_deliver);
        deliverView.setOnClickListener(this);

        mallView = rootView.findViewById(R.id.me_mall);
        mallView.setOnClickListener(this);

        creditView = (TextView) rootView.findViewById(R.id.credit_num);
        imageMaskView = rootView.findViewById(R.id.imageMask);
        // Must come after msgBadgeView is assigned, because refreshMsgBadge silently does nothing
        // while that field is null.
        refreshMsgBadge();

        versionView = (TextView) rootView.findViewById(R.id.version);
        versionView.setOnClickListener(this);

        // A long press on the background opens the image picker; its result returns through
        // onActivityResult with request code 3.
        backgroundView.setOnLongClickListener(backgroundLongClickListener);
        // Only data id 102 is subscribed; onDataChangedWithPayload redraws the profile for that id
        // and ignores others.
        GameDataManager.getInstance().addListener(102, this);
        AccountLoginManager.getInstance().addListener(loginListener);
        // Placed after every findViewById so that all view fields written by refreshUserInfo are
        // already set.
        refreshUserInfo();
        loadPrizeBadge();
        checkAppUpdate();
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

        return rootView;
    }

    /**
     * Hides the badge first, then fetches the task list and shows the number of tasks whose status
     * is 2; for statuses 2, 1, 2 the badge reads "2". A null list or any error leaves the badge
     * hidden, and bindToLifecycle drops a result that arrives after the fragment's lifecycle ends.
     * It runs on view creation and again on every onStart.
     */
    private void loadPrizeBadge() {
        if(prizeBadgeView != null) {
            prizeBadgeView.setVisibility(View.GONE);
            ApiService.getInstance().api.getMyTasks()
                    .subscribeOn(Schedulers.io())
                    .unsubscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .compose(this.<ListResponse<TaskStatusInfo>>bindToLifecycle())
                    .subscribe(new Action1<ListResponse<TaskStatusInfo>>() {
                        @Override
                        public void call(ListResponse<TaskStatusInfo> response) {
                            List<TaskStatusInfo> tasks = response.data;
                            if(tasks != null) {
                                int awardCount = 0;
                                for(TaskStatusInfo t : tasks) {
                                    if(t.status == 2) {
                                        awardCount += 1;
                                    }
                                }
                                if(awardCount > 0) {
                                    prizeBadgeView.setVisibility(View.VISIBLE);
                                    prizeBadgeView.setText(awardCount + "");
                                } else {
                                    prizeBadgeView.setVisibility(View.GONE);
                                }
                            }
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                        }
                    });
        }
    }


    @Override
    public void onDestroy() {
        IMManager.getInstance().removeCountListener(this);
        GameDataManager.getInstance().removeListener(this);
        //noinspection deprecation
        rootView.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
        AccountLoginManager.getInstance().removeListener(loginListener);
        super.onDestroy();
    }

    /**
     * When a custom transition resource is given, it is loaded so the inherited tabListener can be
     * notified as soon as an entering animation starts; exit animations notify nothing. With
     * nextAnim 0 the default behaviour is used.
     */
    @Override
    public Animation onCreateAnimation(int transit, final boolean enter, int nextAnim) {
        if (nextAnim != 0) {
            Animation anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            anim.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    if (enter)
                        MeFragment.this.tabListener.onEvent();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }
            });
            return anim;
        } else
            return super.onCreateAnimation(transit, enter, nextAnim);
    }

    @Override
    public void onStart() {
        // The prize badge is refetched on every start, whereas the user reload depends on
        // refreshOnStart.
        loadPrizeBadge();
        if (refreshOnStart) {
            GameDataManager.getInstance().loadMyUserInfo();
        }
        // Reset after the check so a single suppression never carries into later starts.
        refreshOnStart = true;
        super.onStart();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // When the fragment is shown again it requests fresh user data and also redraws
        // immediately from the cached current user.
        if (!hidden) {
            GameDataManager.getInstance().loadMyUserInfo();
            refreshUserInfo();
        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Does nothing when nobody is logged in, so the views keep whatever they showed before.
     */
    private void refreshUserInfo() {
        if (AccountManager.isLoggedIn()) {
            nicknameView.setText(AccountManager.getCurrentUser().nickname);
            creditView.setText(AccountManager.getCurrentUser().credits + "Yo币");
            levelView.setLevel(AccountManager.getCurrentUser().level, AccountManager.getCurrentUser().userType, true);
            ImageHelper.loadImageDefault(avatarView, AccountManager.getCurrentUser().avatar);
            // The mask is hidden before the background loads and shown only once the final
            // background image is set; with no background the image is cleared and the mask stays
            // hidden.
            imageMaskView.setVisibility(View.GONE);
            if (!TextUtils.isEmpty(AccountManager.getCurrentUser().backgroud)) {
                ImageHelper.loadImageWithRetry(backgroundView, AccountManager.getCurrentUser().backgroud, new BaseControllerListener<ImageInfo>() {
                    @Override
                    public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animation) {
                        super.onFinalImageSet(id, imageInfo, animation);
                        imageMaskView.setVisibility(View.VISIBLE);
                    }
                }, false);
            } else
                backgroundView.setImageURI(Uri.parse(""));
            // Guests see the login button, so the nickname gets less room: screen width minus
            // dpToPxDefault(154) instead of minus dpToPxDefault(86). If those yield 462 and 258 on
            // a 1080-wide screen, the limits are 618 and 822.
            if (AccountManager.getCurrentUser().isGuestAccount()) {
                loginView.setVisibility(View.VISIBLE);
                int nicknameMaxWidth = CommonUtils.getScreenWidth() - CommonUtils.dpToPxDefault(154);
                nicknameView.setMaxWidth(nicknameMaxWidth);
            } else {
                loginView.setVisibility(View.GONE);
                int nicknameMaxWidth = CommonUtils.getScreenWidth() - CommonUtils.dpToPxDefault(86);
                nicknameView.setMaxWidth(nicknameMaxWidth);
            }
        }
    }

    /**
     * Views are matched by identity against the fields set in onCreateView; a view not listed does
     * nothing.
     */
    @Override
    public void onClick(View v) {
        if (v == messagesView) {
            startActivity(new Intent(getActivity(), MessageListTabActivity.class));
        } else if (v == prizeView) {
            Intent intent = new Intent(getActivity(), MedalExpActivity.class);
            startActivity(intent);
        } else if (v == avatarView || v == nicknameView) {
            openEditAvatar();
        } else if(v == mallView) {

        } else if(v == versionView) {
            // The version label opens the update popup (type 5) only when a newer version is
            // known; checkAppUpdate also sets the label clickable to match.
            if(AppUpdateInfo.getInstance().hasNewVersion()) {
                Intent questionIntent = new Intent(getContext(), PopupActivity.class);
                questionIntent.putExtra("type", 5);
                startActivity(questionIntent);
            }
        } else if (v == deliverView) {
            UserDeliverActivity.launch(getContext(), -1);
        } else if (v == shareView) {
            //分享
            Context context = v.getContext();
            Intent requestIntent = new Intent(context, AboutUsActivity.class);
            startActivity(requestIntent);
        } else if (v == loginView) {
            // A formal account is sent to the edit-profile screen. A guest is sent to login when
            // LoginChecker allows it, and refreshOnStart is cleared so onStart skips its reload;
            // loginListener.onSuccess redraws after a successful login. Otherwise a login-required
            // toast is shown.
            if (AccountManager.getCurrentUser().isFormalAccount()) {
                openEditAvatar();
            } else if (AccountManager.getCurrentUser().isGuestAccount()) {
                if (LoginChecker.isLoginAvailable(getActivity())) {
                    refreshOnStart = false;
                    AccountLoginManager.getInstance().launchLogin(getActivity());
                } else
                    ToastUtils.showLoginRequiredToast(getActivity());
            }
        }
    }


    /**
     * Opens the edit-profile screen with the current avatar and nickname as extras, using request
     * code 1 so onActivityResult can redraw on return. Does nothing when logged out.
     */
    private void openEditAvatar() {
        if (AccountManager.isLoggedIn()) {
            Intent intent = new Intent(getActivity(), EditAvatarActivity.class);
            intent.putExtra("avatar", AccountManager.getCurrentUser().avatar);
            intent.putExtra("nickname", AccountManager.getCurrentUser().nickname);
            startActivityForResult(intent, 1);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the edit-profile screen: the profile is always redrawn, and result
        // code 1 also makes the next onStart skip its reload.
        if (requestCode == 1) {
            refreshUserInfo();
            if (resultCode == 1)
                refreshOnStart = false;
        } else if (requestCode == 2) {
            // Request code 2 compares the current default night mode with lastChannelId; on a
            // change it stores the new value and recreates the activity with extra "fragment" set
            // to 5 on its intent.
            int newChannelId = AppCompatDelegate.getDefaultNightMode();
            if (newChannelId != lastChannelId) {
                lastChannelId = newChannelId;
                Intent startIntent = getActivity().getIntent();
                startIntent.putExtra("fragment", 5);
                getActivity().setIntent(startIntent);
                getActivity().recreate();
            }
        } else if (requestCode == 3) {
            // Request code 3 is the background upload; it needs RESULT_OK, a non-null intent, a
            // non-empty "upload_image_url" and a logged-in user.
            if (resultCode == Activity.RESULT_OK && data != null) {
                String url = data.getStringExtra("upload_image_url");
                if (!CommonUtils.isEmpty(url) && AccountManager.isLoggedIn()) {
                    // A clone is edited so the cached current user keeps its old background until
                    // the server replies. The user returned by the server then replaces the
                    // current user before the redraw, and failures go to ActivityErrorReporter.
                    User userInfo = AccountManager.getCurrentUser().clone();
                    userInfo.backgroud = url;
                    ApiService.getInstance().api.updateUserInfoRx(userInfo)
                            .subscribeOn(Schedulers.io())
                            .unsubscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Action1<User>() {
                                @Override
                                public void call(User user) {
                                    onUserUpdated(user);
                                }

                                @SuppressWarnings("unused")
                                private void onUserUpdated(final User user) {
                                    AccountManager.setCurrentUser(user);
                                    refreshUserInfo();
                                }
                            }, new ActivityErrorReporter(getActivity(), true));
                }
            }
        }
    }

    /**
     * Holds the last night-mode value seen by request code 2; as an int field it starts at 0 for
     * each new fragment instance.
     */
    private int lastChannelId;

    @Override
    public void onDataChangedWithPayload(int dataId, Object payload, Bundle params) {
        // Only id 102 is handled; the payload and params are not read.
        switch (dataId) {
            case 102: {
                refreshUserInfo();
            }
            break;
        }
    }

    @Override
    public void onDataChanged(int dataId, Bundle params) {

    }


    /**
     * Shows unread messages plus unread comments. A count of 0 makes the badge INVISIBLE, which
     * keeps its layout space, while its text is still set. Counts above 99 read "99+", so 150
     * shows "99+" and 7 shows "7". Does nothing until the view is created.
     */
    public void refreshMsgBadge() {
        if (msgBadgeView != null) {
            int count = IMManager.getInstance().getUnreadMessageCount()
                    + IMManager.getInstance().getUnreadCommentCount();
            if (count > 0) {
                msgBadgeView.setVisibility(View.VISIBLE);
            } else {
                msgBadgeView.setVisibility(View.INVISIBLE);
            }
            if (count > 99) {
                msgBadgeView.setText("99+");
            } else {
                msgBadgeView.setText("" + count);
            }
        }
    }

    @SuppressWarnings("unused")
    @Override
    public void onCountChanged(String type, int count) {
        // The type and count arguments are ignored; the badge re-reads both totals from IMManager.
        refreshMsgBadge();
    }

    /**
     * Sends the current version code and package name, then copies the response's extra properties
     * into the shared AppUpdateInfo instance and updates the version label. A missing
     * latest_version_code keeps the old value, missing need_update and no_disturb become false,
     * and a missing size becomes 0. Errors are swallowed, leaving the label unchanged.
     */
    private void checkAppUpdate() {
        ApiService.getInstance().api.getLatestReleaseWithPackage(AppUpdateInfo.getInstance().currentVersionCode, AppContext.getInstance().getPackageName())
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(this.<Response>bindToLifecycle())
                .subscribe(new Action1<Response>() {
                    @Override
                    public void call(Response response) {
                        handleResponse(response);
                    }

                    private void handleResponse(Response response) {
                        // Captured before the response is applied so the code below can tell
                        // whether the latest version code changed.
                        int oldLatestCode = AppUpdateInfo.getInstance().latestVersionCode;
                        Integer latestVersionCode = (Integer) response.getAdditionalProperties("latest_version_code");
                        if (latestVersionCode != null) {
                            AppUpdateInfo.getInstance().latestVersionCode = latestVersionCode;
                        }
                        AppUpdateInfo.getInstance().latestVersionName = (String) response.getAdditionalProperties("latest_version_name");
                        Boolean needUpdate = (Boolean) response.getAdditionalProperties("need_update");
                        AppUpdateInfo.getInstance().needUpdate = needUpdate == null ? false : needUpdate;
                        AppUpdateInfo.getInstance().updateUrl = (String) response.getAdditionalProperties("update_url");
                        AppUpdateInfo.getInstance().updateMsg = (String) response.getAdditionalProperties("update_msg");
                        Integer size = (Integer) response.getAdditionalProperties("size");
                        // size arrives as an Integer and is widened to long.
                        AppUpdateInfo.getInstance().size = size == null ? 0L : size.intValue();
                        Boolean isFlagMandatory = (Boolean) response.getAdditionalProperties("no_disturb");
                        AppUpdateInfo.getInstance().noDisturb = isFlagMandatory == null ? false : isFlagMandatory;
                        // The update download is reset only when the latest version code actually
                        // changed and a download task for the app update exists, so a repeat
                        // response with the same code leaves it alone.
                        if (oldLatestCode != AppUpdateInfo.getInstance().latestVersionCode && GameDownloadManager.getInstance().appUpdateTask != null) {
                            AppUpdateInfo.getInstance().updateDownloadState(false);
                        }
                        // With no newer version the label shows the latest version name and cannot
                        // be tapped; otherwise it invites an update and is made clickable for
                        // onClick.
                        if(!AppUpdateInfo.getInstance().hasNewVersion()) {
                            versionView.setText("当前版本:" + AppUpdateInfo.getInstance().latestVersionName);
                            versionView.setClickable(false);
                        } else {
                            versionView.setText("有新版本,点击更新");
                            versionView.setClickable(true);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {

                    }
                });
    }

    /**
     * Handles long presses only on backgroundView and returns true to consume them. It opens the
     * upload screen with choose, take photo, crop and upload enabled, the popup disabled and crop
     * values 540 by 255, using request code 3.
     */
    private View.OnLongClickListener backgroundLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            boolean ok = false;
            if (v == backgroundView) {
                ok = true;
                Intent intentUpload = new Intent(getContext(), UploadImageActivity.class);
                intentUpload.putExtra("enable_choose_pic", true);
                intentUpload.putExtra("enable_take_photo", true);
                intentUpload.putExtra("enable_crop", true);
                intentUpload.putExtra("enable_upload", true);
                intentUpload.putExtra("enable_popup", false);
                intentUpload.putExtra("crop_x", 540);
                intentUpload.putExtra("crop_y", 255);
                startActivityForResult(intentUpload, 3);
                getActivity().overridePendingTransition(-1, -1);
            }
            return ok;
        }
    };

    /**
     * Registered in onCreateView and removed in onDestroy; only a successful login redraws the
     * profile, and the other callbacks do nothing.
     */
    private AccountLoginManager.AccountListener loginListener = new AccountLoginManager.AccountListener() {
        @Override
        public void onSuccess() {
            refreshUserInfo();
        }

        @Override
        public void onError(int errorCode) {

        }

        @Override
        public void onAccountChanged() {

        }

        @Override
        public void onLogout() {

        }
    };
}
