/*
 * Supplies a grid's cells from a fixed list of BaseAction objects, one cell per action in list
 * order. The list is held as given, so changes made to it show once the grid is refreshed.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.netease.bluebox.R;
import com.netease.bluebox.im.actions.BaseAction;

import java.util.List;

/**
 * The cells of one page of the input panel's action grid: icon over title.
 */
public class ActionsAdapter extends BaseAdapter {
    private final Context context;
    private final List<BaseAction> actions;

    public ActionsAdapter(Context context, List<BaseAction> actions) {
        this.context = context;
        this.actions = actions;
    }

    @Override
    public int getCount() {
        return actions.size();
    }

    @Override
    public Object getItem(int position) {
        return actions.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id stays tied to an action only while the list
        // order is unchanged.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled cell is reused as is, and every view it shows is set again below, so nothing
        // of the earlier action survives.
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.nim_actions_item_layout, parent, false);
        BaseAction action = actions.get(position);
        ImageView icon = (ImageView) view.findViewById(R.id.imageView);
        // A drawable set on the action wins, and the resource id is used only without one.
        if (action.getIcon() != null) {
            icon.setImageDrawable(action.getIcon());
        } else {
            icon.setImageResource(action.getIconResId());
        }
        ((TextView) view.findViewById(R.id.textView)).setText(action.getTitle());
        return view;
    }
}
