/*
 * Binds a comment section header whose order toggle opens a popup list of three sort choices. The
 * chosen sort value is kept in the holder's sortType. The popup's adapter reads sortType to
 * highlight the current choice, and its click handler writes sortType, then reports a changed
 * value to the action listener. A fresh popup is built on every tap and placed relative to the
 * toggle, flipping upward when the toggle sits near the bottom of the screen.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.netease.bluebox.R;

public class SortHeaderViewHolder extends CommentViewHolder {
    TextView titleView;
    TextView totalView;
    View orderChunk;
    ImageView orderIcon;
    /**
     * Holds one of the values in sortValues; it is shared by the header and every popup it
     * creates, and persists across binds of this holder.
     */
    int sortType; // 评论分类排序

    public SortHeaderViewHolder(View itemView) {
        super(itemView, 1);

        titleView = (TextView) itemView.findViewById(R.id.title);
        totalView = (TextView) itemView.findViewById(com.netease.bluebox.R.id.total);
        orderChunk = itemView.findViewById(com.netease.bluebox.R.id.order_chunk);
        orderIcon = (ImageView) itemView.findViewById(com.netease.bluebox.R.id.order_icon);

        // Starts at 1, which matches the second label in the popup list, so that entry is
        // highlighted before any choice is made.
        sortType = 1;
    }

    @Override
    public void bind(final CommentListAdapter.CommentItem item) {
        // Any index outside 1 to 3 leaves the title unchanged.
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
        if (actionListener != null) {
            totalView.setText(actionListener.getItemCount(item) + "条");
        }

        // Unlike CommentSortHeaderViewHolder, this class assumes orderChunk exists and always
        // shows it, ignoring item.floor.
        orderChunk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new window is built per tap; it is inner to this holder, so it reads and
                // updates this holder's sortType.
                new SortPopupWindow(titleView.getContext()).showAbove(orderChunk);
            }
        });
    }

    /* 排序选择窗口 */
    class SortPopupWindow extends PopupWindow {
        /**
         * sortValues and sortLabels are parallel arrays: list position p shows sortLabels[p] and
         * selects sortValues[p], so both arrays must keep the same length and order.
         */
        private final int[] sortValues = {2, 1, 3};
        private final String[] sortLabels = {"按时间正序", "按时间倒序", "按点赞排序"};
        private Context context;

        @SuppressLint("InflateParams")
        private SortPopupWindow(Context context) {
            super(context);
            this.context = context;
            setWidth(CommonUtils.dpToPxDefault(120));
            setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            // A non-null background drawable lets the window's outside-touch and focus settings
            // dismiss it on a touch outside or the back key.
            setBackgroundDrawable(new ColorDrawable());
            setOutsideTouchable(true);
            setFocusable(true);

            // Inflating with a null root is why the lint warning is suppressed; the window sets
            // its own width and height instead.
            View popView = LayoutInflater.from(this.context).inflate(com.netease.bluebox.R.layout.pop_select_comment_sort_type ,null ,false);
            popView.setPadding(3, 3, 3, 3);
            ListView listView = (ListView) popView.findViewById(com.netease.bluebox.R.id.listview);
            setContentView(popView);

            listView.setAdapter(new SortAdapter());
            listView.setOnItemClickListener(new ListView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The popup closes before the value is checked, so choosing the current sort
                    // just dismisses it.
                    dismiss();
                    int value = sortValues[position];
                    // The listener is notified only when the value differs. For example, with
                    // sortType 1, tapping position 0 sets sortType to 2 and reports 2, while
                    // tapping position 1 does nothing more.
                    if (value != sortType) {
                        sortType = value;
                        if (actionListener != null) {
                            actionListener.onReplyChanged(sortType);
                        }
                    }
                }
            });
        }

        /**
         * The dp values below are passed through dpToPxDefault. Example with a popup width of 120
         * and an anchor width of 40: offset X = 120 - 40 - 2 = 78, and it is passed as -78. The
         * popup's left edge then sits 78 left of the anchor, and its right edge sits 2 beyond the
         * anchor's right edge.
         */
        private void showAbove(View anchor) {
            int mPopWinWidth = getWidth();
            int defaultOffsetX = mPopWinWidth - anchor.getWidth() - CommonUtils.dpToPxDefault(2);
            // The default Y offset of -3 is negated below, so the popup drops 3 below the anchor's
            // bottom edge.
            int defaultOffsetY = -CommonUtils.dpToPxDefault(3);

            Rect mAnchorRect = new Rect();
            anchor.getGlobalVisibleRect(mAnchorRect);
            // This is the space from the anchor's visible bottom edge to the screen height; less
            // than 125 means the popup would not fit below.
            int offsetBottom = CommonUtils.getScreenHeight() - mAnchorRect.bottom;
            int offsetY = CommonUtils.dpToPxDefault(125);
            if(offsetBottom < offsetY) {// 靠近屏幕底部时向上弹出
                // Negated, this becomes -(anchorHeight + 130), which moves the popup's top up to
                // 130 above the anchor's top, so it opens above the toggle.
                defaultOffsetY = anchor.getHeight() + CommonUtils.dpToPxDefault(130);
            }

            showAsDropDown(anchor, -defaultOffsetX, -defaultOffsetY);
        }

        /* 排序类型列表的适配器 */
        class SortAdapter extends BaseAdapter {

            /**
             * Row count comes from sortValues, so it relies on sortLabels being at least as long.
             */
            @Override
            public int getCount() {
                return sortValues.length;
            }

            @Override
            public Object getItem(int position) {
                // Clicks use the position directly to index the arrays, so no item object or id is
                // supplied.
                return null;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                SortItemHolder viewHolder = null;
                // Recycled rows reuse the label view stored in the tag; only new rows inflate and
                // look up the TextView.
                if (convertView == null) {
                    convertView = LayoutInflater.from(context).inflate(com.netease.bluebox.R.layout.pop_select_comment_sort_type_item, parent, false);
                    viewHolder = new SortItemHolder();
                    viewHolder.label = (TextView) convertView.findViewById(com.netease.bluebox.R.id.textView1);
                    convertView.setTag(viewHolder);
                } else {
                    viewHolder = (SortItemHolder) convertView.getTag();
                }
                viewHolder.label.setText(sortLabels[position]);
                // The row whose value equals the current sortType gets the strong color; all other
                // rows get the body color, which resets recycled rows.
                if (sortType == sortValues[position]) {
                    viewHolder.label.setTextColor(context.getResources().getColor(com.netease.bluebox.R.color.ColorStrongBody));
                } else {
                    viewHolder.label.setTextColor(context.getResources().getColor(com.netease.bluebox.R.color.ColorBodyL));
                }

                return convertView;
            }

            /* 排序类型列表的项数据holder */
            class SortItemHolder {
                TextView label;
            }
        }
    }
}
