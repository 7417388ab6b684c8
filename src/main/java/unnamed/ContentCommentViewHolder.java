/*
 * Binds an authored comment whose body is reply text in a plain TextView. The base bind runs
 * first; the extra type then decides whether the operations view is shown. A tap on the body opens
 * the detail through the action listener, and a long press opens the comment menu for the whole
 * row.
 */
package unnamed;

import android.view.View;
import android.widget.TextView;

import com.netease.bluebox.R;

public class ContentCommentViewHolder extends AuthoredCommentViewHolder {
    TextView detailView;

    public ContentCommentViewHolder(View itemView) {
        super(itemView, 8);

        detailView = (TextView) itemView.findViewById(R.id.detail);
    }

    @Override
    public void bind(final CommentListAdapter.CommentItem item) {
        // The base bind runs first so the visibility set below overrides whatever the parent set
        // for opsView.
        super.bind(item);
        // Only extraType 0 (hide) and 1 (show) change opsView; other values keep the state left by
        // the base bind.
        switch (item.extraType) {
            case 0:
                opsView.setVisibility(View.GONE);
                break;
            case 1:
                opsView.setVisibility(View.VISIBLE);
                break;
        }
        // Clearing the text on empty content stops a recycled holder from still showing the
        // previous comment's body.
        if (!CommonUtils.isEmpty(item.comment.getContent())) {
            bindReplyText(detailView, item, false);
        } else {
            detailView.setText("");
        }
        detailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionListener != null) {
                    actionListener.openDetail(item);
                }
            }
        });
        detailView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning true consumes the long press, so no click fires after the menu opens.
                showCommentMenu(itemView);
                return true;
            }
        });
    }
}
