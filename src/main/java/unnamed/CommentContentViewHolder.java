/*
 * Shows a comment item's reply text in one TextView and sends taps on it to the action listener,
 * which opens the detail starting from the tapped view.
 */
package unnamed;

import android.view.View;
import android.widget.TextView;

import com.netease.bluebox.R;

public class CommentContentViewHolder extends CommentViewHolder {
    TextView contentView;

    public CommentContentViewHolder(View itemView) {
        super(itemView, 4);

        contentView = (TextView) itemView.findViewById(R.id.content);
    }

    @Override
    public void bind(final CommentListAdapter.CommentItem item) {
        // The third argument is true here, while ContentCommentViewHolder passes false to the same
        // helper.
        bindReplyText(contentView, item, true);
        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionListener != null) {
                    actionListener.openDetailFromView(v, item);
                }
            }
        });
    }
}
