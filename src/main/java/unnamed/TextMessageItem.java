/*
 * Renders a plain text message with tappable links in a text view whose bubble background and
 * padding depend on direction. Both background hooks return 0, which clears the content slot's
 * background, so only the text view draws the bubble.
 */
package unnamed;

import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.netease.bluebox.R;

public class TextMessageItem extends ChatMessageItem {

    @Override
    protected int getContentLayoutId() {
        return R.layout.nim_message_item_text;
    }

    @Override
    protected void initContent() {

    }

    @Override
    protected void bindContent() {
        updateBackground();
        TextView textView = (TextView) findItemView(R.id.nim_message_item_text_body);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onContentClick();
            }
        });
        textView.setText(getDisplayText());
        // LinkMovementMethod makes link spans clickable; the text view also takes the shared
        // long-click handler so long presses on it act like those on the content slot.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setOnLongClickListener(longClickListener);
    }

    private void updateBackground() {
        TextView textView = (TextView) findItemView(R.id.nim_message_item_text_body);
        if (isIncoming()) {
            textView.setBackgroundResource(R.drawable.nim_message_item_left_selector);
            // Incoming bubbles get 15 dp on the left and 10 dp on the right, outgoing ones the
            // reverse, with 8 dp above and below.
            textView.setPadding(CommonUtils.dpToPx(15.0F), CommonUtils.dpToPx(8.0F), CommonUtils.dpToPx(10.0F), CommonUtils.dpToPx(8.0F));
        } else {
            textView.setBackgroundResource(R.drawable.nim_message_item_right_selector);
            textView.setPadding(CommonUtils.dpToPx(10.0F), CommonUtils.dpToPx(8.0F), CommonUtils.dpToPx(15.0F), CommonUtils.dpToPx(8.0F));
        }
    }

    @Override
    protected int getLeftBackgroundRes() {
        return 0;
    }

    @Override
    protected int getRightBackgroundRes() {
        return 0;
    }

    protected String getDisplayText() {

        return message.getContent();
    }
}
