/*
 * Binds a section header row for the comment list. The item's index picks the section title, and
 * the action listener supplies the count shown beside it. The item's floor value sets the state of
 * an optional order toggle. Tapping that toggle asks the listener to switch the reply order to the
 * other of the two values.
 */
package unnamed;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.netease.bluebox.R;

public class CommentSortHeaderViewHolder extends CommentViewHolder {
    TextView titleView;
    TextView totalView;

    View orderChunk;
    ImageView orderIcon;

    public CommentSortHeaderViewHolder(View itemView) {
        // Each resource id must match the inflated layout.
        super(itemView, 1);

        titleView = (TextView) itemView.findViewById(R.id.title);
        totalView = (TextView) itemView.findViewById(com.netease.bluebox.R.id.total);

        orderChunk = itemView.findViewById(com.netease.bluebox.R.id.order_chunk);
        orderIcon = (ImageView) itemView.findViewById(com.netease.bluebox.R.id.order_icon);
    }

    @Override
    public void bind(final CommentListAdapter.CommentItem item) {
        // Only indexes 1, 2 and 3 set a title; any other index leaves whatever text the view
        // already had.
        switch (item.index) {
            case 1:
                titleView.setText("精彩评论");
                break;
            case 2:
                titleView.setText("最新评论");
                break;
            case 3:
                titleView.setText("相关回复");
                break;
        }
        // The count is fetched per bind, so it reflects the listener's current data; without a
        // listener the total text is left unchanged.
        if (actionListener != null) {
            totalView.setText(actionListener.getItemCount(item) + "条");
        }

        // The order chunk may be absent from the inflated layout, so the null check guards layouts
        // without it; orderIcon is assumed present whenever orderChunk is.
        if (orderChunk != null) {
            // Floor 0 shows the icon rotated 180 degrees, floor 1 shows it unrotated, and any
            // other floor hides the whole chunk.
            switch (item.floor) {
                case 0:
                    orderChunk.setVisibility(View.VISIBLE);
                    orderIcon.setRotation(180);
                    break;
                case 1:
                    orderChunk.setVisibility(View.VISIBLE);
                    orderIcon.setRotation(0);
                    break;
                default:
                    orderChunk.setVisibility(View.GONE);
            }

            orderChunk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (actionListener != null) {
                        // Toggles between the two orders: floor 0 sends 1, and every other floor
                        // (including 1) sends 0.
                        actionListener.onReplyChanged(item.floor == 0 ? 1 : 0);
                    }
                }
            });
        }
    }
}
