/*
 * Hosts a one-to-one chat screen. onCreate reads the contact id, display name and input flag from
 * the intent, prefers the name from the IM user info, and forces input off when
 * ChatPermissionHelper disables it. It then places a MessageFragment configured through its
 * arguments, and forwards activity results to that fragment. The app bar's more button opens a
 * dialog that offers block or unblock, chosen from the IM SDK blacklist. Each action resolves the
 * contact's numeric user id and calls FriendApi on the io scheduler.
 */
package com.netease.bluebox.im;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.WindowManager;

import com.netease.bluebox.R;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.friend.FriendService;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.uinfo.model.NimUserInfo;
import com.netease.ypw.android.business.activity.SecondaryBaseActivity;
import com.netease.bluebox.api.Response;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

import unnamed.FriendApi;
import unnamed.DialogHelper;
import unnamed.IMManager;
import unnamed.ChatPermissionHelper;
import unnamed.VectorDrawableUtils;

/**
 * 点对点聊天界面
 */
public class P2PMessageActivity extends SecondaryBaseActivity {

    /**
     * IM account of the other party, from the "contactId" extra; it is passed to the fragment as
     * "account" and used for the blacklist check.
     */
    String contactId;
    String contactName;
    /**
     * Starts true; onCreate sets it from the extra and then the permission check.
     */
    boolean inputEnabled = true;

    @Override
    public String getScreenName() {
        return "P2PMessage";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // leave fullscreen so the status bar is shown
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);

        contactId = getIntent().getStringExtra("contactId");
        inputEnabled = getIntent().getBooleanExtra("enable_input", true);
        contactName = getIntent().getStringExtra("name");
        NimUserInfo nimUserInfo = IMManager.getInstance().getUserInfo(contactId);
        // A cached IM user name wins over the "name" extra, which is used only when no user info
        // is found.
        contactName = nimUserInfo == null ? contactName : nimUserInfo.getName();
        // The permission check can only turn input off: a true extra with a disabled contact gives
        // false, and a false extra stays false.
        inputEnabled = ChatPermissionHelper.isInputDisabled(contactId) ? false : inputEnabled;

        setContentView(R.layout.activity_p2pmessage);

        initAppBar(R.id.appbar, VectorDrawableUtils.getTintedVector(R.drawable.icon_72_goback, R.color.ColorIconSecondary), contactName, null,
                null, VectorDrawableUtils.getTintedVector(R.drawable.icon_72_more, R.color.ColorIconSecondary), null);

        // One listener serves both the back icon and the more button, and tells them apart by view
        // identity.
        appBarIcon.setOnClickListener(moreClickListener);
        appBarBtn3.setOnClickListener(moreClickListener);

        showMessageFragment();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Stays null until showMessageFragment runs, so onActivityResult checks it before forwarding.
     */
    MessageFragment messageFragment;
    FriendApi friendApi = new FriendApi();

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (messageFragment != null) {
            // Forwarded explicitly so that results for requests the chat fragment started reach
            // it.
            messageFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void showMessageFragment() {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // 聊天页
        messageFragment = new MessageFragment();
        Bundle args = new Bundle();
        // MessageFragment reads these keys: session type, the account to chat with, and whether
        // the input box is enabled.
        args.putSerializable("type", SessionTypeEnum.P2P);
        args.putString("account", contactId);
        args.putBoolean("enable_input", inputEnabled);
        messageFragment.setArguments(args);
        // replace keeps a single chat fragment in the container.
        fragmentTransaction.replace(R.id.fragment_container, messageFragment);
        try {
            // commitAllowingStateLoss avoids the exception thrown when committing after state has
            // been saved; the cost is that the transaction can be lost if the state is restored.
            fragmentTransaction.commitAllowingStateLoss();
        } catch (Exception e) {
        }
    }

    private View.OnClickListener moreClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == appBarIcon) {
                onBackPressed();
            } else if (v == appBarBtn3) {
                // The two lists run in parallel: the option at index i runs the listener at index
                // i. Exactly one pair is added, block or unblock.
                List<String> chatMoreOptions = new ArrayList<>();
                List<View.OnClickListener> listeners = new ArrayList<>();
                // Blacklist state is read when the button is clicked, so the offered action
                // matches what the SDK knows at that moment.
                if (isBlocked()) {
                    chatMoreOptions.add("取消屏蔽TA");
                    listeners.add(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            unblockUser();
                        }
                    });
                } else {
                    chatMoreOptions.add("屏蔽TA");
                    listeners.add(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            blockUser();
                        }
                    });
                }

                DialogHelper.showListDialog(v.getContext(), null, chatMoreOptions, listeners);
            }
        }
    };

    private void blockUser() {
        // Turns the chat account into the numeric user id that FriendApi needs. A null id is
        // filtered out, so no block request is sent.
        IMManager.getInstance().fetchUserId(contactId)
                .filter(new Func1<Integer, Boolean>() {
                    @Override
                    public Boolean call(Integer integer) {
                        return integer != null;
                    }
                })
                .flatMap(new Func1<Integer, Observable<Response>>() {
                    @Override
                    public Observable<Response> call(Integer userId) {
                        // flatMap chains the block call after the id lookup, so the request is
                        // sent only once an id has been emitted.
                        return friendApi.block(userId);
                    }
                })
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .subscribe(new Action1<Response>() {
                    @Override
                    public void call(Response response) {
                        handleResponse(response);
                    }

                    void handleResponse(Response response) {
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        handleError(throwable);
                    }

                    void handleError(Throwable e) {
                    }
                });
    }

    private void unblockUser() {
        // Same chain as blockUser, except that it calls unblock with the resolved id.
        IMManager.getInstance().fetchUserId(contactId)
                .filter(new Func1<Integer, Boolean>() {
                    @Override
                    public Boolean call(Integer integer) {
                        return integer != null;
                    }
                })
                .flatMap(new Func1<Integer, Observable<Response>>() {
                    @Override
                    public Observable<Response> call(Integer userId) {
                        return friendApi.unblock(userId);
                    }
                })
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .subscribe(new Action1<Response>() {
                    @Override
                    public void call(Response response) {
                        handleResponse(response);
                    }

                    void handleResponse(Response response) {
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        handleError(throwable);
                    }

                    void handleError(Throwable e) {
                    }
                });
    }

    private boolean isBlocked() {
        // Asks the IM SDK whether the contact's account is on the blacklist.
        return NIMClient.getService(FriendService.class).isInBlackList(contactId);
    }
}
