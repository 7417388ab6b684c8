/*
 * Binds one comment row and wires its actions to the actionListener inherited from
 * CommentViewHolder, whose calls (copy, delete, report, like, open detail) do the actual work.
 * bind must run for each item, since it sets the view tag that the long-press menu reads and
 * replaces the row's click listeners. Permissions come from the current account and the item's
 * relationColor flags. These decide between delete and report, and whether a reply tap opens the
 * detail or a join or login dialog.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jakewharton.rxbinding.view.RxView;
import com.netease.bluebox.AppContext;
import com.netease.bluebox.R;
import com.netease.bluebox.comment.list.UserCommentWidget;
import com.netease.bluebox.view.AnimationTextView;
import com.netease.bluebox.view.KzAnimView;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;

/**
 * Base for comment rows that show an author header, like count, reply button and the long-press
 * copy/delete/report menu; subclasses bind the body after calling bind.
 */
public class AuthoredCommentViewHolder extends CommentViewHolder {
    private UserCommentWidget userWidget;
    private View userNameChunk;
    private TextView userNameView;
    private TextView userTitleView;
    private View dividerView;
    private TextView timeView;

    private AnimationTextView upvoteCountView;
    private ImageView upvoteIconView;
    private KzAnimView praiseAnimView;
    /**
     * The tap target for liking; bind attaches the throttled click stream to it.
     */
    View opsView;

    /**
     * Visible to the package for subclasses; it may be null in layouts without a reply button,
     * which bind checks.
     */
    TextView replyView;

    /**
     * Returns true so the long press is consumed and the click handler on the view does not fire.
     */
    private View.OnLongClickListener itemLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            showCommentMenu(itemView);
            return true;
        }
    };

    AuthoredCommentViewHolder(View itemView, int viewType) {
        super(itemView, viewType);

        // The title, divider and reply views are optional in the layout and checked for null
        // later; the other views are used without a check and must exist.
        userWidget = (UserCommentWidget) itemView.findViewById(R.id.user);
        userNameChunk = itemView.findViewById(R.id.user_name_chunk);
        userNameView = (TextView) itemView.findViewById(R.id.user_name);
        userTitleView = (TextView) itemView.findViewById(R.id.user_title);
        dividerView = itemView.findViewById(R.id.divider);
        timeView = (TextView) itemView.findViewById(R.id.user_comment_time);
        upvoteCountView = (AnimationTextView) itemView.findViewById(R.id.user_comment_total_upvotes);
        replyView = (TextView) itemView.findViewById(R.id.user_comment_reply);
        upvoteIconView = (ImageView) itemView.findViewById(R.id.user_comment_upvote);
        praiseAnimView = (KzAnimView) itemView.findViewById(R.id.praise_anim_view);
        opsView = itemView.findViewById(R.id.right_ops);
    }

    /**
     * Reads the CommentItem from the view tag set in bind; a view with no tag shows nothing. The
     * context must be an Activity or the casts throw.
     */
    void showCommentMenu(View v) {
        // The tag is the item from the last bind, so the menu always acts on the row's current
        // comment.
        CommentListAdapter.CommentItem item = (CommentListAdapter.CommentItem) v.getTag();
        if (item != null) {
            WindowManager.LayoutParams lp = ((Activity) itemView.getContext()).getWindow().getAttributes();
            // Dims the whole window to 40% while the menu is open; the dismiss listener restores
            // 1.0, so every path out of the menu must go through dismiss.
            lp.alpha = 0.4f;
            ((Activity) itemView.getContext()).getWindow().setAttributes(lp);
            // Inflated without a parent, because the PopupWindow gets its own size below.
            View popView = LayoutInflater.from(v.getContext()).inflate(R.layout.menu_comment, null);
            final PopupWindow popupWindow = new PopupWindow(popView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Focusable, so the popup takes the back key and touches before the window below it
            // does.
            popupWindow.setFocusable(true);
            popupWindow.setOutsideTouchable(true);
            // Setting a background lets outside touches and the back key close the popup.
            popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            TextView copyTextView = (TextView) popView.findViewById(R.id.comment_copy);
            copyTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Every menu action tolerates a missing actionListener, and the popup still
                    // closes.
                    if (actionListener != null) {
                        // The copy item passes the whole comment, while delete and report pass
                        // only its id.
                        actionListener.copyComment(item.comment);
                    }
                    // Dismissing after the action restores the window's alpha through the dismiss
                    // listener.
                    popupWindow.dismiss();
                }
            });

            boolean canDelete = false;
            final TextView reportTextView = (TextView) popView.findViewById(R.id.comment_report);
            // The author, or a viewer whose relationColor has FLAG_8, gets "删除" (delete) in place
            // of report; the same flag picks the action in the click handler.
            if (AccountManager.isCurrentUser(item.comment.user) ||
                    Flags.hasFlags(item.relationColor, Flags.FLAG_8)) {
                // The label is changed on a freshly inflated menu each time, so report stays the
                // default for every other viewer.
                reportTextView.setText("删除");
                canDelete = true;
            }
            // Copied into a final local because the anonymous listener can only capture
            // effectively final variables.
            final boolean canDeleteFinal = canDelete;
            reportTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The choice made when the menu opened is used here, so the label and the
                    // action always agree.
                    if (canDeleteFinal) {
                        if (actionListener != null) {
                            actionListener.confirmDelete(item.comment.id);
                        }
                    } else {
                        if (actionListener != null) {
                            actionListener.reportComment(item.comment.id);
                        }
                    }
                    popupWindow.dismiss();
                }
            });

            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    // The attributes are read again rather than reused from the opening, so other
                    // changes made in between are kept.
                    WindowManager.LayoutParams lp = ((Activity) itemView.getContext()).getWindow().getAttributes();
                    lp.alpha = 1f;
                    ((Activity) itemView.getContext()).getWindow().setAttributes(lp);
                }
            });
            // Centres the popup horizontally on the anchor, assuming a 160dp menu width, and lifts
            // it by half of (40dp plus anchor height). Example: anchor 400px wide, 160dp = 480px
            // at 3x density, x offset = (400-480)/2 = -40.
            popupWindow.showAsDropDown(v, (v.getWidth() - CommonUtils.dpToPxDefault(160)) / 2, (-CommonUtils.dpToPxDefault(40) - v.getHeight()) / 2);
        }
    }

    /**
     * Rebinds every field and listener because holders are recycled; each branch sets visibility
     * both ways so no state leaks from a previous item.
     */
    @Override
    public void bind(final CommentListAdapter.CommentItem item) {
        if (item.comment != null) {
            userWidget.setUser(item.comment.user);
            // The nickname falls back to an empty string when the comment has no user.
            userNameView.setText(item.comment.user == null ? "" : item.comment.user.nickname);
            if (userTitleView != null) {
                // relation 1 and 2 get different badge colours and backgrounds; any other value
                // hides the title.
                switch (item.relation) {
                    case 1:
                        userTitleView.setVisibility(View.VISIBLE);
                        userTitleView.setTextColor(userTitleView.getResources().getColor(R.color.ColorTextStrong));
                        userTitleView.setBackgroundDrawable(userTitleView.getResources().getDrawable(R.drawable.shape_team_title_admin));
                        userTitleView.setText(item.relationText);
                        break;
                    case 2:
                        userTitleView.setVisibility(View.VISIBLE);
                        userTitleView.setTextColor(userTitleView.getResources().getColor(R.color.ColorTextLight));
                        userTitleView.setBackgroundDrawable(userTitleView.getResources().getDrawable(R.drawable.shape_team_title_owner));
                        userTitleView.setText(item.relationText);
                        break;
                    default:
                        // GONE rather than INVISIBLE, so the header closes the gap a missing title
                        // would leave.
                        userTitleView.setVisibility(View.GONE);
                        break;
                }
            }
        }

        // An empty click listener keeps the avatar clickable without acting on the tap.
        userWidget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // item click
        userNameChunk.setOnLongClickListener(itemLongClickListener);
        // A long press on the name area opens the menu for the whole row, since that listener uses
        // itemView rather than the pressed view; a plain tap opens the detail.
        userNameChunk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionListener != null) {
                    // The whole CommentItem is passed, not just its comment.
                    actionListener.openDetail(item);
                }
            }
        });

        if (dividerView != null) {
            // The divider shows only when there are no replies; with replies it is hidden,
            // presumably because reply rows follow.
            if (item.comment.replyCount <= 0) {
                dividerView.setVisibility(View.VISIBLE);
            } else {
                dividerView.setVisibility(View.GONE);
            }
        }

        if (replyView != null) {
            // The checks run at tap time, so logging in or joining after the bind takes effect
            // without a rebind.
            replyView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only formal accounts may reply, and only when relationColor has FLAG_GROUP;
                    // otherwise the join dialog or the login dialog is shown.
                    if (AccountManager.isFormalAccount()) {
                        if (Flags.hasFlags(item.relationColor, Flags.FLAG_GROUP)) {
                            if (actionListener != null) {
                                actionListener.openDetail(item);
                            }
                        } else {
                            DialogHelper.showJoinTeamDialog((Activity)itemView.getContext(), item.groupIndex, 133);
                        }
                    } else {
                        // Guests get the login dialog whatever the group flags are.
                        DialogHelper.showLoginRequiredDialog((Activity) itemView.getContext());
                    }
                }
            });
        }

        // showCommentMenu depends on this tag to find the item.
        itemView.setTag(item);

        // Logs the item's extraId with its needsRefresh flag before the flag is cleared below.
        Logger.debug("comment:" + item.extraId + " like:" + item.needsRefresh, new Object[0]);
        // needsRefresh plays the like animation once and is then cleared, so rebinding the same
        // item shows the static icon.
        if (item.needsRefresh) {
            // The static icon and the animation view swap places, so exactly one of them is
            // visible after bind.
            upvoteIconView.setVisibility(View.GONE);
            praiseAnimView.setVisibility(View.VISIBLE);
            praiseAnimView.playAnim();

            // The count is animated to the current like count and drawn in the on colour, the same
            // colour a liked comment gets in the static branch.
            upvoteCountView.animateText(String.valueOf(item.comment.likeCount));
            upvoteCountView.setTextColor(AppContext.getInstance().getResources().getColor(R.color.ColorTextSwitchOn));
            item.needsRefresh = false;
        } else {
            praiseAnimView.setVisibility(View.GONE);
            upvoteIconView.setVisibility(View.VISIBLE);
            // The icon is built again as a tinted vector on each bind, and the selected state set
            // next marks a liked comment.
            upvoteIconView.setImageDrawable(VectorDrawableUtils.getTintListVector(R.drawable.icon_60_praise, R.color.ColorIconPrimary, R.color.ColorIconSecondary));
            // The selected state and the count colour both follow isLiked: the on colour when
            // liked, the off colour when not.
            if (item.comment.isLiked) {
                upvoteIconView.setSelected(true);
            } else {
                upvoteIconView.setSelected(false);
            }
            if (item.comment.isLiked) {
                upvoteCountView.setTextColor(AppContext.getInstance().getResources().getColor(R.color.ColorTextSwitchOn));
            } else {
                upvoteCountView.setTextColor(AppContext.getInstance().getResources().getColor(R.color.ColorTextSwitchOff));
            }
        }

        String likeCountStr;
        // A count of zero shows the label "赞" rather than "0".
        if (item.comment.likeCount == 0) {
            likeCountStr = "赞";
        } else {
            likeCountStr = item.comment.likeCount + "";
        }
        upvoteCountView.setText(likeCountStr);

        // Throttles to one tap per 500ms. Own comments raise code 103 and are dropped; already
        // liked comments are dropped silently, so a like cannot be undone here.
        RxView.clicks(opsView)
                .throttleFirst(500, TimeUnit.MILLISECONDS)
                .filter(new Func1<Void, Boolean>() {
                    @Override
                    public Boolean call(Void aVoid) {
                        // The filter runs on every tap that passes the throttle, before the switch
                        // to the main thread. Here the user is matched by uid, while the menu
                        // matches the comment's user object.
                        boolean isSelf = AccountManager.isCurrentUserId(item.comment.uid);
                        if (isSelf) {
                            if (actionListener != null) {
                                MessageCallback callback = actionListener.getSource();
                                if (callback != null) {
                                    // The message reaches the screen only when both the listener
                                    // and its source callback are set.
                                    callback.onCodeMessage(103, "不能给自己点赞");
                                }
                            }
                        }
                        return !item.comment.isLiked && !isSelf;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Void>() {
                    @Override
                    public void call(Void aVoid) {
                        if (actionListener != null) {
                            // Only the comment id goes to the listener; this row changes its own
                            // icon and count only when bind runs again.
                            actionListener.likeComment(item.comment.id);
                        }
                    }
                });

        // publishTime is in seconds and converted to milliseconds; 0 leaves the previous text in
        // place.
        if (item.comment.publishTime != 0) {
            // Example: 90 seconds becomes 90000 ms; multiplying by 1000L keeps the product in long
            // arithmetic.
            timeView.setText(CommonUtils.formatRelativeTime(new Date(item.comment.publishTime * 1000L)));
        }
    }
}
