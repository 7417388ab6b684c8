/*
 * Renders the header and body of a single thread on a detail screen and reports the outcome of
 * delete and pin actions. The component supplies its own layout id, binds the views through Butter
 * Knife in initViews, and keeps the hosting Activity when the view's context is one. showThread
 * then fills the title, author, group, view count and rich body from a ThreadInfo. The toast
 * methods do nothing unless initViews found an Activity. Errors are routed to the MessageCallback
 * given to the constructor.
 */
package com.netease.bluebox.thread.detail;

import android.app.Activity;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.netease.bluebox.AppContext;
import com.netease.bluebox.R;
import com.netease.bluebox.domain.model.ThreadInfo;
import com.netease.bluebox.richeditor.widget.RichViewWidget;
import com.netease.bluebox.team.TeamIndex.TeamIndexActivity;
import com.netease.bluebox.view.LevelView;

import unnamed.BasePresenter;
import unnamed.CommonUtils;
import unnamed.DrawableCache;
import unnamed.ImageHelper;
import unnamed.MessageCallback;
import unnamed.RxViewComponent;
import unnamed.ThreadDetailContract;
import unnamed.ThreadUtils;
import unnamed.ToastUtils;

public class ThreadDetailDivision extends RxViewComponent implements ThreadDetailContract.ThreadDetailView {
    @Bind(R.id.title)
    TextView mTitle;
    @Bind(R.id.body)
    RichViewWidget mContentBody;
    @Bind(R.id.user_wrapper)
    View mViewUserWrapper;
    @Bind(R.id.user_avatar)
    SimpleDraweeView mUserAvatar;
    @Bind(R.id.user_name)
    TextView mUserName;
    @Bind(R.id.user_level)
    LevelView mUserLevel;
    @Bind(R.id.viewcount)
    TextView mViewCount;
    @Bind(R.id.follow_state)
    TextView mUserFollowStatus;
    @Bind(R.id.user_group)
    TextView mUserGroup;
    @Bind(R.id.user_group_desc)
    TextView mUserGroupDesc;

    private MessageCallback host;

    @Override
    public void setPresenter(ThreadDetailContract.ThreadDetailPresenter presenter) {
        attachPresenter((ThreadDetailContract.ThreadDetailPresenter) presenter);
    }

    public void attachPresenter(ThreadDetailContract.ThreadDetailPresenter presenter) {
    }

    public ThreadDetailDivision(MessageCallback host) {
        this.host = host;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.division_thread_detail;
    }

    @Override
    protected void initViews(View view) {
        ButterKnife.bind(this, view);
        ImageHelper.tintImageView(mUserAvatar);
        ImageHelper.setFallbackImages(mUserAvatar, DrawableCache.getInstance().getUserNoLogin());
        // Only an Activity context is kept; any other context leaves activity null.
        if (view.getContext() instanceof Activity) {
            activity = (Activity) view.getContext();
        }
        mTitle.setTypeface(mTitle.getTypeface(), Typeface.BOLD);
        // Lets the reader select and copy text from the body.
        mContentBody.setTextIsSelectable(true);
    }
    private Activity activity;

    @Override
    public MessageCallback getErrorHandler() {
        return host;
    }

    @Override
    public void showThread(final ThreadInfo threadInfo) {
        // lifeType 0 uses the Sub title color and the SubBodyL text style; every other value uses
        // the regular resources.
        if (threadInfo.lifeType==0) {
            mTitle.setTextColor(mTitle.getResources().getColor(R.color.ColorSubBoldBodyXL));
            mContentBody.setTextStyleRes(R.style.SubBodyL);
        } else {
            mTitle.setTextColor(mTitle.getResources().getColor(R.color.ColorBoldBodyXL));
            mContentBody.setTextStyleRes(R.style.BodyL);
        }
        // The type label is prefixed to the title and only the label's characters are colored. For
        // a two-character label and the title "Hi", the span covers indices 0 to 2, and "Hi" keeps
        // the title color set above.
        String label = ThreadUtils.typeLabel(threadInfo.lifeType);
        String title = threadInfo.title;
        SpannableString span = new SpannableString(label+title);
        span.setSpan(new ForegroundColorSpan(AppContext.getInstance().getResources().getColor(R.color.ColorSubBodyXL))
                ,0,label.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        // SPANNABLE keeps the color span attached to the stored text.
        mTitle.setText(span, TextView.BufferType.SPANNABLE);
        if (threadInfo.user != null) {
            // Decodes the avatar resized to a 20dp square in pixels, so the full-size image is not
            // held for this small view.
            ImageHelper.loadImageResized(mUserAvatar, threadInfo.user.avatar, new ResizeOptions(CommonUtils.dpToPxDefault(20), CommonUtils.dpToPxDefault(20)));
            mUserName.setText(threadInfo.user.nickname);
            mUserLevel.setLevel(threadInfo.user.level, threadInfo.user.userType, false);


            // INVISIBLE hides the follow state but keeps its space in the layout. When user is
            // null, this block is skipped and the user views keep whatever they showed before.
            mUserFollowStatus.setVisibility(View.INVISIBLE);
        }
        // With a group, the label opens that group's team index on tap and the group description
        // is shown. Without one, a fixed label is shown, any earlier click listener is removed,
        // and the description is taken out of the layout.
        if (threadInfo.group!=null) {
            mUserGroup.setText(threadInfo.group.name);
            mUserGroup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Assumes the tapped view's context is an Activity.
                    TeamIndexActivity.start((Activity) v.getContext(), threadInfo.group.id);
                }
            });
            mUserGroupDesc.setVisibility(View.VISIBLE);
        } else {
            mUserGroup.setText("广场首页");
            mUserGroup.setOnClickListener(null);
            mUserGroupDesc.setVisibility(View.GONE);
        }
        // %d formats with the default locale.
        mViewCount.setText(String.format("%d", threadInfo.browseCount));
        mContentBody.setContent(threadInfo);

        // After all views are filled, notifies listeners with the fixed code 99999 and no payload.
        notifyListeners(99999, null);
    }

    @Override
    public void showDeleted() {
        if (activity != null) {
            // Going back happens only after the toast is dismissed, so the message is seen before
            // the screen closes.
            ToastUtils.showToastWithCallback(activity, "帖子删除成功", new ToastUtils.DialogCallback() {
                @Override
                public void onDismiss() {
                    activity.onBackPressed();
                }
            });
        }
    }

    @Override
    public void showTopped() {
        if (activity != null) {
            ToastUtils.showToast(activity, "帖子置顶成功");
        }
    }

    @Override
    public void showUntopped() {
        if (activity != null) {
            ToastUtils.showToast(activity, "帖子取消置顶成功");
        }
    }
}
