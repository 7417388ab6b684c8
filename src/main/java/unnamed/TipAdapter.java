/*
 * Backs a list view of plain strings. It inflates one text row per item and recycles rows through
 * a ViewHolder kept in the view's tag. setItems replaces the list and the optional highlight term,
 * then refreshes the view. When a highlight is set, each row uses the two-argument setText so the
 * term can be marked.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.netease.bluebox.R;
import com.netease.bluebox.view.KzTextView;

import java.util.List;

public class TipAdapter extends BaseAdapter {

    private Context context;
    private List<String> items;
    private String highlight;


    public TipAdapter(Context context) {
        this.context = context;
    }

    /**
     * A null list is ignored, so the current items and highlight stay as they are. The list is
     * kept by reference, not copied.
     */
    public void setItems(List<String> items, String highlight) {
        if (items != null) {
            this.items = items;
            this.highlight = highlight;
            this.notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return textAt(position);
    }

    /**
     * Returns null for an index past the end, or when no items have been set.
     */
    public String textAt(int index) {
        if ((items != null) && (items.size() > index)) {
            return items.get(index);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        // A row is inflated only when no recycled view is passed in. Otherwise its holder is read
        // back from the tag set here.
        if (view == null) {
            holder = new ViewHolder();
            view = View.inflate(context, R.layout.item_tip, null);
            holder.textView = (KzTextView) view.findViewById(R.id.text);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        String text = textAt(i);
        if (text != null && !CommonUtils.isEmpty(highlight)) {
            holder.textView.setText(text, highlight);
        } else if (text != null)  {
            holder.textView.setText(text);
        }
        return view;
    }

    class ViewHolder {
        KzTextView textView;
    }
}
