/*
 * Renders a notice attachment as title, body and an optional detail button, and opens the notice
 * link when the content is tapped. bindNotice caches the link for onContentClick, and the
 * long-click hook shows a copy menu for the body text.
 */
package unnamed;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.netease.bluebox.R;
import com.netease.bluebox.im.CustomMessage.NoticeAttachment;

import java.util.ArrayList;
import java.util.List;

/**
 * 通知自定义消息
 */
public class NoticeMessageItem extends ChatMessageItem {

    TextView titleView;
    TextView contentView;
    View detailButton;
    String link;

    @Override
    protected int getContentLayoutId() {
        return R.layout.nim_notice_content;
    }

    @Override
    protected void initContent() {
        titleView = findItemView(R.id.title);
        contentView = findItemView(R.id.content);
        // Uses findView from BaseChatItem, which searches the same itemView as findItemView.
        detailButton = findView(R.id.btn_detail_group);
    }

    @Override
    protected void bindContent() {
        preBind();
        bindNotice();
    }

    private void preBind() {

    }

    private void bindNotice() {
        NoticeAttachment attachment = (NoticeAttachment) message.getAttachment();
        // With a title the body uses the secondary text color; without one it uses the normal
        // color.
        if (!CommonUtils.isEmpty(attachment.getTitle())) {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(attachment.getTitle());
            contentView.setTextColor(contentView.getResources().getColor(R.color.ColorTextSub));
        } else {
            titleView.setVisibility(View.GONE);
            contentView.setTextColor(contentView.getResources().getColor(R.color.ColorTextNormal));
        }
        if (!CommonUtils.isEmpty(attachment.getLink())) {
            detailButton.setVisibility(View.VISIBLE);

        } else {
            detailButton.setVisibility(View.GONE);

        }
        contentView.setText(attachment.getContent());
        // Stored on each bind so a recycled row opens the link of the message it currently shows;
        // an empty link makes taps do nothing.
        link = attachment.getLink();
    }

    @Override
    protected void onContentClick() {
        if (!CommonUtils.isEmpty(link)) {
            // Requires the context injected through setContext to be an Activity.
            DeepLinkHandler.open((Activity)context, link);
        }
    }

    @Override
    protected boolean isLongClickEnabled() {
        // Shows a one-item copy menu each time it is called and returns true, so the shared
        // long-click handler leaves the press unconsumed and does not call onMessageLongClick.
        List<String> menus = new ArrayList<>();
        menus.add("复制");

        List<View.OnClickListener> actions = new ArrayList<>();
        actions.add(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                cmb.setPrimaryClip(ClipData.newPlainText("notice content", contentView.getText()));
                Toast.makeText(context, "复制成功", Toast.LENGTH_SHORT).show();
            }
        });
        DialogHelper.showListDialog(context, null, menus, actions);
        return true;
    }
}
