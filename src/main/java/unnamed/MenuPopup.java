/*
 * Shows a focusable popup holding a list of strings, each drawn as a centred text row; tapping a
 * row reports its position to the listener and closes the popup. The adapter reads the popup's
 * items and listener fields directly, so setItems and setOnItemClickListener take effect for rows
 * built after the call.
 */
package unnamed;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.netease.bluebox.R;
import com.netease.bluebox.view.KzTextView;

import java.util.ArrayList;

public class MenuPopup extends PopupWindow {

    public interface OnItemClickListener{
        void onItemClick(int position);
    }

    private ArrayList<String> items;
    private OnItemClickListener listener;
    public MenuPopup(Context context,int width,int height) {
        super(context);
        setWidth(width);
        setHeight(height);
        setFocusable(true);
        // Focusable plus outside-touchable lets a tap outside the window close it.
        setOutsideTouchable(true);
        ColorDrawable dw = new ColorDrawable(0x00000000);
        setBackgroundDrawable(dw);
        View view = LayoutInflater.from(context).inflate(R.layout.menu_lists, null);
        ListView list = (ListView) view.findViewById(R.id.list);
        MenuAdapter adapter = new MenuAdapter();
        list.setAdapter(adapter);
        setContentView(view);
    }

    public void setItems(ArrayList<String> items){
        this.items = items;
    }

    public void setOnItemClickListener(OnItemClickListener listener){
        this.listener = listener;
    }

    class MenuAdapter extends BaseAdapter{

        private MenuAdapter() {
        }

        @Override
        public int getCount() {
            // A null list counts as empty, so the popup can be shown before setItems without
            // crashing.
            return items == null ? 0 :  items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are just positions; rows have no stable identity of their own.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new text view is built on every call; convertView is never reused.
            KzTextView textview = new KzTextView(parent.getContext());
            textview.setGravity(Gravity.CENTER);
            textview.setTextColor(textview.getResources().getColor(R.color.ColorBodyL));
            textview.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    textview.getResources().getDimensionPixelSize(R.dimen.SizeBodyL));
            // Each row is 40 dp tall, converted to pixels, and spans the list width.
            textview.setLayoutParams(new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT,CommonUtils.dpToPxDefault(40)));
            textview.setText(items.get(position));
            textview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemClick(position);
                    }
                    // The popup closes after every tap, even when no listener is set.
                    MenuPopup.this.dismiss();
                }
            });
            return textview;
        }
    }
}
