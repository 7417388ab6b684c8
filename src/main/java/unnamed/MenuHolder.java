/*
 * View holder for one menu row that shows an icon and a title. A click on the row passes the
 * MenuItem bound last to the listener.
 */
package unnamed;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.netease.bluebox.R;

public class MenuHolder extends BaseViewHolder<MenuHolder.MenuItem> {

    public ImageView icon;
    public TextView name;
    public MenuItem item;
    public ItemActionListener<MenuItem> listener;

    public MenuHolder(View itemView, ItemActionListener<MenuItem> listener) {
        super(itemView);
        icon = (ImageView) itemView.findViewById(R.id.icon);
        ImageHelper.tintImageView(icon);
        name = (TextView) itemView.findViewById(com.netease.bluebox.R.id.name);
        this.listener = listener;
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The public listener field is read when the click happens, so reassigning it
                // later redirects clicks. item is null until bind has run.
                if (MenuHolder.this.listener != null) {
                    MenuHolder.this.listener.onItemAction(v, MenuHolder.this.item);
                }
            }
        });

    }

    @Override
    public void bind(MenuItem data, Object... payload) {
        icon.setImageResource(data.iconRes);
        name.setText(data.title);
        item = data;
    }

    /**
     * Plain menu entry. iconRes is the resource id passed to setImageResource, and key is carried
     * along unchanged.
     */
    public static class MenuItem {
        public int iconRes;
        public String title;
        public String key;

        public MenuItem(String title, int iconRes, String key) {
            this.title = title;
            this.iconRes = iconRes;
            this.key = key;
        }
    }
}
