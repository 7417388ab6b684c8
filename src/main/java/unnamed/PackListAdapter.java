/*
 * Feeds a list view with packs from a sorted map, where each list position stands for the pack
 * whose key has that rank in ascending key order. getCount and getPackAt both read the same map,
 * so changing the map elsewhere changes what each position means. Each row is inflated once and
 * its views are cached in a holder tag. On every bind the row is refilled with the name, a version
 * prefixed with 'v', and an ad marker.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.netease.bluebox.AppContext;
import com.netease.bluebox.R;
import com.netease.bluebox.data.GamePack;

import java.util.TreeMap;

public class PackListAdapter extends BaseAdapter {

    /**
     * Caches a row's three text views so that recycled rows skip findViewById.
     */
    static class ViewHolder {
        TextView nameView;
        TextView versionView;
        TextView adView;
    }

    /**
     * Gets the constructor's callback only when it is non-null; no other method in this adapter
     * touches it.
     */
    private SubscriptionGroup listeners = new SubscriptionGroup();
    /**
     * May be null, which reads as an empty list.
     */
    private TreeMap<Integer, GamePack> packs;
    Context context;

    LayoutInflater inflater = null;

    public PackListAdapter(Context context, TreeMap<Integer, GamePack> packs, SubscriptionGroup.Listener callback) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.packs = packs;
        if (callback != null) {
            listeners.register(callback);
        }
    }

    @Override
    public int getCount() {
        return (packs != null) ? packs.size() : 0;
    }

    /**
     * Walks the keys in ascending order, so index 1 over keys {3, 7, 9} yields the pack under key
     * 7. An index out of range or a null map gives null. The key set is copied to an array on
     * every call.
     */
    public GamePack getPackAt(int index) {
        GamePack info;
        if ((packs != null) && index >= 0 && (index < packs.size())) {
            Integer key = (Integer) packs.keySet().toArray()[index];
            info = packs.get(key);
        } else {
            info = null;
        }
        return info;
    }

    @Override
    public Object getItem(int position) {
        return getPackAt(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow a pack's rank and not its map key.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // Typefaces are set only when a row is first inflated, because recycled rows keep
            // them.
            convertView = inflater.inflate(R.layout.packlist_item, null);

            holder = new ViewHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.pack_name);
            holder.nameView.setTypeface(AppContext.getInstance().defaultTypeface);

            holder.versionView = (TextView) convertView.findViewById(R.id.pack_version);
            holder.versionView.setTypeface(AppContext.getInstance().defaultTypeface);

            holder.adView = (TextView) convertView.findViewById(R.id.pack_ad);
            holder.adView.setTypeface(AppContext.getInstance().defaultTypeface);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        GamePack info = getPackAt(position);
        holder.nameView.setText(info.mDisplayName);
        // A version name of 1.2 is shown as v1.2.
        String version = "v" + info.mVersionName;
        holder.versionView.setText(version);
        // Visibility is set in both branches because a recycled row may still carry the previous
        // pack's state.
        if (info.mIsHasAd) {
            holder.adView.setVisibility(View.VISIBLE);
        } else {
            holder.adView.setVisibility(View.GONE);
        }

        return convertView;
    }

}
