/*
 * Binds the row that links to a comment's full reply list. The link is shown only when the reply
 * count exceeds three, and a tap asks the action listener to open the detail.
 */
package unnamed;

import android.view.View;
import android.widget.TextView;

import com.netease.bluebox.R;

public class MoreRepliesViewHolder extends CommentViewHolder {
    TextView repliesView;
    public MoreRepliesViewHolder(View itemView) {
        super(itemView, 5);

        repliesView = (TextView) itemView.findViewById(R.id.content);
    }

    @Override
    public void bind(final CommentListAdapter.CommentItem item) {
        // Example: replyCount 5 shows "查看全部5条回复", while 3 or fewer hides the row's text view.
        if (item.comment.replyCount > 3) {
            repliesView.setVisibility(View.VISIBLE);
            repliesView.setText("查看全部" + item.comment.replyCount + "条回复");
        } else {
            repliesView.setVisibility(View.GONE);
        }
        // The listener is attached even while the view is hidden; a GONE view cannot be tapped, so
        // it has no effect then.
        repliesView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionListener != null) {
                    actionListener.openDetailFromView(v, item);
                }
            }
        });
    }
}
