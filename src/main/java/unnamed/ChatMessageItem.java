/*
 * Shared chat message row: one outer layout supplies time, left and right avatars, nickname,
 * status indicators and a content slot, and each subclass inflates its own content into that slot.
 * bindData casts the item to an IMMessage and refreshes every part in a fixed order, ending with
 * bindContent. Subclasses adjust behaviour through hooks for centering, avatar and body
 * visibility, background drawables, content clicks and long clicks. The presenter must implement
 * ChatItemActions, which decides whether a time header shows and provides the event listener.
 */
package unnamed;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.netease.bluebox.R;
import com.netease.nimlib.sdk.msg.constant.MsgDirectionEnum;
import com.netease.nimlib.sdk.msg.constant.MsgStatusEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.sdk.uinfo.model.NimUserInfo;

/**
 * A flat MessageItem which contains elements in one layout.
 */
public abstract class ChatMessageItem extends BaseChatItem {

    public ImageView nameIcon;

    // view mapping
    protected IMMessage message;
    protected TextView timeView;
    protected View alertView;
    protected ProgressBar progressBar;
    protected TextView nicknameView;
    protected FrameLayout contentLayout;
    protected LinearLayout nameLayout;

    // portrait view, one of the two views is shown
    private SimpleDraweeView leftAvatarView, rightAvatarView;

    // event listener
    protected View.OnLongClickListener longClickListener;

    protected void onContentClick() {

    }

    protected boolean isLongClickEnabled() {
        return false;
    }

    protected int getLeftBackgroundRes() {
        return R.drawable.nim_message_item_left_selector;
    }

    protected int getRightBackgroundRes() {
        return R.drawable.nim_message_item_right_selector;
    }

    protected abstract int getContentLayoutId();

    protected abstract void initContent();

    protected abstract void bindContent();

    protected boolean isCentered() {
        return false;
    }

    protected boolean isAvatarShown() {
        return true;
    }

    protected boolean isBodyShown() {
        return true;
    }

    /**
     * Throws ClassCastException if the injected presenter does not implement ChatItemActions.
     */
    protected final ChatItemActions getPresenter() {
        return (ChatItemActions) presenter;
    }

    protected final void setLayoutGravity(View view, int gravity) {
        ((FrameLayout.LayoutParams) view.getLayoutParams()).gravity = gravity;
    }

    protected <T extends View> T findItemView(int id) {
        return (T) itemView.findViewById(id);
    }

    protected boolean isIncoming() {
        return message.getDirect() == MsgDirectionEnum.In;
    }

    @Override
    protected final int getLayoutId() {
        return R.layout.nim_message_item;
    }

    @Override
    protected final void initViews() {
        // bind view
        timeView = findItemView(R.id.message_item_time);
        leftAvatarView = findItemView(R.id.message_item_portrait_left);
        rightAvatarView = findItemView(R.id.message_item_portrait_right);
        //头像tint色
        ImageHelper.tintImageView(leftAvatarView);
        ImageHelper.tintImageView(rightAvatarView);
        alertView = findItemView(R.id.message_item_alert);
        progressBar = findItemView(R.id.message_item_progress);
        nicknameView = findItemView(R.id.message_item_nickname);
        contentLayout = findItemView(R.id.message_item_content);
        nameIcon = findItemView(R.id.message_item_name_icon);
        nameLayout = findItemView(R.id.message_item_name_layout);

        // inflate content
        View.inflate(itemView.getContext(), getContentLayoutId(), contentLayout);
        initContent();
    }

    @Override
    public final void bindData(Object data) {
        this.message = (IMMessage) data;
        updateAvatar();
        updateNickname();
        updateTime();
        updateStatus();
        bindClickListeners();
        bindLongClickListener();
        updateBodyLayout();
        // bindContent runs last so subclasses can rely on longClickListener and the body placement
        // already being set for this message.
        bindContent();
    }

    public void refresh() {
        // Before the first bind there is no message, and refresh does nothing.
        if (message != null) {
            bindData(message);
        }
    }

    private void updateTime() {
        // GONE rather than INVISIBLE, so a message without a time header takes no vertical space.
        if (getPresenter().shouldShowTime(message)) {
            timeView.setVisibility(View.VISIBLE);
            String time = DateFormatter.formatChatTime(message.getTime(), false);
            timeView.setText(time);
        } else {
            timeView.setVisibility(View.GONE);
        }
    }

    private void updateStatus() {
        MsgStatusEnum status = message.getStatus();
        // Only fail shows the alert and only sending shows the spinner; every other status,
        // including read and unread, hides both.
        switch (status) {
            case fail:
                progressBar.setVisibility(View.GONE);
                alertView.setVisibility(View.VISIBLE);
                break;
            case sending:
                progressBar.setVisibility(View.VISIBLE);
                alertView.setVisibility(View.GONE);
                break;
            case success:
            case read:
            case unread:
            default:
                progressBar.setVisibility(View.GONE);
                alertView.setVisibility(View.GONE);
                break;
        }

    }

    private void updateAvatar() {
        SimpleDraweeView showView = isIncoming() ? leftAvatarView : rightAvatarView;
        SimpleDraweeView hideView = isIncoming() ? rightAvatarView : leftAvatarView;
        // The opposite side's avatar is hidden first, so a recycled row that last showed a message
        // from the other direction does not keep both.
        hideView.setVisibility(View.GONE);
        if (!isAvatarShown()) {
            showView.setVisibility(View.GONE);
        } else if (isCentered()) {
            showView.setVisibility(View.GONE);
        } else {
            showView.setVisibility(View.VISIBLE);
            NimUserInfo userInfo = IMManager.getInstance().getUserInfo(message.getFromAccount());
            String remoteAvatar = MessageTypes.getRemoteExtensionValue(message, "avatar");
            // An avatar carried in the message's remote extension takes priority over the one in
            // the user profile.
            if (!CommonUtils.isEmpty(remoteAvatar)) {//优先使用自定义消息字段中的头像
                ImageHelper.loadImage(showView, remoteAvatar);
            } else {
                ImageHelper.loadImage(showView, userInfo.getAvatar());
            }
        }
    }


    private void bindClickListeners() {
        // The alert click is wired only when an event listener exists; without one the alert keeps
        // whatever click listener it had before.
        if (getPresenter().getEventListener() != null) {
            alertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getPresenter().getEventListener().onAlertClick(message);
                }
            });
        }

        contentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onContentClick();
            }
        });
    }

    private void bindLongClickListener() {
        longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // When isLongClickEnabled returns true, or there is no listener, the press is left
                // unconsumed and onMessageLongClick is not called.
                if (isLongClickEnabled() || getPresenter().getEventListener() == null) {
                    return false;
                }
                getPresenter().getEventListener().onMessageLongClick(contentLayout, itemView, message);

                return true;
            }
        };

        contentLayout.setOnLongClickListener(longClickListener);
    }

    public void updateNickname() {
        if (message.getSessionType() == SessionTypeEnum.Team && isIncoming() && !isCentered()) {
            nicknameView.setVisibility(View.VISIBLE);
        } else {
            nicknameView.setVisibility(View.GONE);
        }
    }

    private void updateBodyLayout() {
        if (isBodyShown() || isCentered()) {
            LinearLayout body = (LinearLayout) itemView.findViewById(R.id.message_item_body);
            // Content is moved to child index 0 for incoming and index 2 for outgoing; it is
            // removed and re-added only when not already there, so repeated binds do not rebuild
            // the body.
            int addIndex = isIncoming() ? 0 : 2;
            if (body.getChildAt(addIndex) != contentLayout) {
                body.removeView(contentLayout);
                body.addView(contentLayout, addIndex);
            }

            // Centered items get no bubble background from this method; side backgrounds come from
            // the overridable left and right resources.
            if (isCentered()) {
                setLayoutGravity(body, Gravity.CENTER);
            } else if (isIncoming()) {
                setLayoutGravity(body, Gravity.LEFT);
                contentLayout.setBackgroundResource(getLeftBackgroundRes());
            } else {
                setLayoutGravity(body, Gravity.RIGHT);
                contentLayout.setBackgroundResource(getRightBackgroundRes());
            }
        }
    }
}
