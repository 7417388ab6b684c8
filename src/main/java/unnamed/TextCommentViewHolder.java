/*
 * Binds an authored comment whose body is plain text in a TextView. After the base bind, the extra
 * type chooses the text color and whether the reply and operations views are shown. A long press
 * on the body opens the comment menu for the whole row.
 */
package unnamed;

import android.view.View;
import android.widget.TextView;

import com.netease.bluebox.R;

public class TextCommentViewHolder extends AuthoredCommentViewHolder {
    TextView detailView;

    public TextCommentViewHolder(View itemView) {
        super(itemView, 2);
        detailView = (TextView) itemView.findViewById(R.id.detail);
    }

    @Override
    public void bind(final CommentListAdapter.CommentItem item) {
        super.bind(item);
        // Type 0 uses the sub text color and hides the reply and ops views. Type 1 uses the normal
        // color and shows both. Other values keep the previous settings.
        switch (item.extraType) {
            case 0:
                detailView.setTextColor(detailView.getResources().getColor(R.color.ColorTextSub));
                replyView.setVisibility(View.GONE);
                opsView.setVisibility(View.GONE);
                break;
            case 1:
                detailView.setTextColor(detailView.getResources().getColor(R.color.ColorTextNormal));
                replyView.setVisibility(View.VISIBLE);
                opsView.setVisibility(View.VISIBLE);
                break;
        }
        // Unlike the rich-text holder, empty content is still set here, so the view stays visible
        // and recycled text is replaced.
        detailView.setText(item.comment.getContent());
        // Enabling long-click explicitly lets the listener below fire; returning true from it
        // consumes the gesture.
        detailView.setLongClickable(true);
        detailView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showCommentMenu(itemView);
                return true;
            }
        });
    }
}
