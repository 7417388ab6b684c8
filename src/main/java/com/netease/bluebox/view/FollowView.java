/*
 * A text button that shows and changes whether the signed-in user follows another user. bindUser
 * or bindState set the target user and a followState code, and updateButton paints the text, color
 * and background for that code. A click calls the follow or unfollow API, sends a signed-out user
 * to LoginActivity, or opens a share dialog. API results come back on the main thread and move
 * followState between 1 and 2 before repainting. The click paths cast the context to Activity or
 * BaseActivity, so the view must sit directly in such an activity.
 */
package com.netease.bluebox.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import com.netease.bluebox.R;
import com.netease.bluebox.account.LoginActivity;
import com.netease.bluebox.api.ApiService;
import com.netease.bluebox.data.User;
import com.netease.ypw.android.business.activity.BaseActivity;
import com.netease.bluebox.api.Request;
import com.netease.bluebox.api.Response;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import unnamed.ActivityErrorReporter;
import unnamed.AccountManager;
import unnamed.ShareDialog;

public class FollowView extends AppCompatTextView {
    /**
     * 1 shows the follow text and follows on click, and 2 and 3 show followed texts and unfollow
     * on click. 4 shows the invite text and opens sharing. 0, the unbound default, changes nothing
     * and ignores clicks.
     */
    private int followState;

    /**
     * -1 means no user is bound yet, and follow and unfollow then do nothing.
     */
    private int targetUserId;
    /**
     * Set only by bindState; openStats encodes it into the share link.
     */
    private String roleId;

    public FollowView(Context context) {
        super(context);
        setup();
    }

    public FollowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public FollowView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup();
    }

    private void setup() {
        targetUserId = -1;
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onButtonClick();
            }
        });
        setGravity(Gravity.CENTER);
    }

    /**
     * A null user leaves the button as it was. For the signed-in user the button is hidden but
     * keeps its layout space.
     */
    public void bindUser(User user) {
        if (user == null) {
            return;
        }

        if (AccountManager.isCurrentUser(user)) {
            setVisibility(INVISIBLE);
        } else {
            setVisibility(VISIBLE);

            targetUserId = user.id;
            // Followed and friend gives 3, followed alone gives 2, and otherwise the state is 1.
            if (user.isFollow) {
                if (user.isFriend) {
                    followState = 3;
                } else {
                    followState = 2;
                }
            } else {
                followState = 1;
            }
            updateButton();
        }
    }

    public void bindState(int followState, int targetUserId, String roleId) {
        if (AccountManager.isCurrentUserId(targetUserId)) {
            setVisibility(INVISIBLE);
        } else {
            setVisibility(VISIBLE);
            this.targetUserId = targetUserId;
            this.roleId = roleId;

            // Maps the caller's codes onto this view's: 0 becomes 4, 1 becomes 2, and 2 or
            // anything else becomes 1, so bindState never yields 3.
            switch (followState) {
                case 0:
                    this.followState = 4;
                    break;
                case 1:
                    this.followState = 2;
                    break;
                case 2:
                    this.followState = 1;
                    break;
                default:
                    this.followState = 1;
                    break;
            }
            updateButton();
        }
    }

    private void updateButton() {
        switch (followState) {
            case 1:
                setText(R.string.follow_btn_follow);
                setTextColor(getContext().getResources().getColor(R.color.ColorTextLight));
                setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.shape_follow_btn_bg_2));
                break;
            case 2:
                setText(R.string.follow_btn_followed);
                setTextColor(getContext().getResources().getColor(R.color.ColorTextStrong));
                setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.shape_follow_btn_bg_1));
                break;
            case 3:
                setText(R.string.follow_btn_both_followed);
                setTextColor(getContext().getResources().getColor(R.color.ColorTextStrong));
                setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.shape_follow_btn_bg_1));
                break;
            case 4:
                setText(R.string.follow_btn_invite);
                setTextColor(getContext().getResources().getColor(R.color.ColorTextLight));
                setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.shape_follow_btn_bg_2));
                break;
            // Unknown codes, such as 0 before any bind, keep the current look.
            default:
                break;
        }
    }

    private void onButtonClick() {
        switch (followState) {
            case 1:
                // A signed-out user is sent to LoginActivity and followState stays the same, so
                // the button changes only on a later bind or click.
                if (AccountManager.isLoggedIn()) {
                    follow();
                } else {
                    Intent loginIntent = new Intent(getContext(), LoginActivity.class);
                    getContext().startActivity(loginIntent);
                }
                break;
            case 2:
                if (AccountManager.isLoggedIn()) {
                    unfollow();
                } else {
                    Intent loginIntent = new Intent(getContext(), LoginActivity.class);
                    getContext().startActivity(loginIntent);
                }
                break;
            case 3:
                if (AccountManager.isLoggedIn()) {
                    unfollow();
                } else {
                    Intent loginIntent = new Intent(getContext(), LoginActivity.class);
                    getContext().startActivity(loginIntent);
                }
                break;
            case 4:
                openStats();
                break;
            default:
                break;
        }
    }

    private void follow() {
        if (targetUserId != -1) {
            Request request = new Request();
            request.addProperties("uid", targetUserId);
            // The request runs on the io scheduler and its result is observed on the main thread,
            // so updateButton touches the view on the UI thread. Success sets 2 even if the target
            // follows back, since 3 comes only from bindUser.
            ApiService.getInstance().api.addFollow(request)
                    .subscribeOn(Schedulers.io())
                    .unsubscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<Response>() {
                        @Override
                        public void call(Response response) {
                            followState = 2;
                            updateButton();
                        }
                    }, new ActivityErrorReporter((Activity) getContext(), true));
        }
    }

    private void unfollow() {
        if (targetUserId != -1) {
            Request request = new Request();
            request.addProperties("uid", targetUserId);
            // Errors from removeFollow are dropped, so a failed unfollow leaves the button in its
            // followed state.
            ApiService.getInstance().api.removeFollow(request)
                    .subscribeOn(Schedulers.io())
                    .unsubscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<Response>() {
                        @Override
                        public void call(Response response) {
                            followState = 1;
                            updateButton();
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            // errors are ignored
                        }
                    });
        }
    }

    private void openStats() {
        ShareDialog dialog = new ShareDialog(((BaseActivity)getContext()));
        try {
            // The role id is URL-encoded as UTF-8 before it replaces the placeholder. Java always
            // supports UTF-8, so the catch is there only because the checked exception must be
            // handled.
            dialog.share("http://share.example/static/grade.html?role_id={role_id}".replace("{role_id}", URLEncoder.encode(roleId, "UTF-8")),
                    "快来看看你的荒野战绩！",
                    "荒野行动盒子，开黑交友查战绩，快来一起high!");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }
}
