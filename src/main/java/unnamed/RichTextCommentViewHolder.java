/*
 * Binds an authored comment whose body is rendered by a rich view widget. After the base bind, the
 * extra type chooses the text style and whether the reply and operations views are visible. Empty
 * content hides the widget entirely. A long press on the body opens the comment menu for the whole
 * row.
 */
package unnamed;

import android.view.View;

import com.netease.bluebox.R;
import com.netease.bluebox.richeditor.widget.RichViewWidget;

/**
 * @see TextCommentViewHolder
 */
public class RichTextCommentViewHolder extends AuthoredCommentViewHolder {
    private RichViewWidget richDetailView;

    public RichTextCommentViewHolder(View itemView) {
        super(itemView, 3);
        richDetailView = (RichViewWidget) itemView.findViewById(R.id.detail);
    }

    @Override
    public void bind(final CommentListAdapter.CommentItem item) {
        super.bind(item);
        // Type 0 uses the SubBodyL style and hides the reply and ops views. Type 1 uses BodyL and
        // shows both. Other values keep the previous style and visibility.
        switch (item.extraType) {
            case 0:
                richDetailView.setTextStyleRes(R.style.SubBodyL);
                replyView.setVisibility(View.GONE);
                opsView.setVisibility(View.GONE);
                break;
            case 1:
                richDetailView.setTextStyleRes(R.style.BodyL);
                replyView.setVisibility(View.VISIBLE);
                opsView.setVisibility(View.VISIBLE);
                break;
        }
        // Empty content skips setContent and hides the widget.
        if (!CommonUtils.isEmpty(item.comment.getContent())) {
            // The whole comment object is passed, not only its text, so the widget reads what it
            // needs from it.
            richDetailView.setContent(item.comment);
            richDetailView.setVisibility(View.VISIBLE);
        } else {
            richDetailView.setVisibility(View.GONE);
        }
        // Long-clickable is set explicitly so the long-press listener below fires even if the
        // widget itself does not enable it.
        richDetailView.setLongClickable(true);
        richDetailView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showCommentMenu(itemView);
                return true;
            }
        });
    }
}
