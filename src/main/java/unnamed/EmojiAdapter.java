/*
 * Fills a grid of emoji cells from an array of Emoticon. getView reuses a recycled KzEmojiTextView
 * or builds a new one with a fixed height and text size. It then sets the drawing mode and puts
 * the emoticon's code in as the cell's text.
 */
package unnamed;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;

import com.netease.bluebox.emoji.KzEmojiTextView;

/**
 * The cells of an emoji page: each emoticon drawn by a KzEmojiTextView, with the system's emoji
 * font when useSystemDefault is set or the app's emoji images otherwise. getItem gives the
 * emoticon of a cell.
 */
public class EmojiAdapter extends ArrayAdapter<Emoticon> {
    private final boolean useSystemDefault;

    public EmojiAdapter(Context context, Emoticon[] emojis, boolean useSystemDefault) {
        // A null array becomes an empty one, so the adapter then shows zero cells instead of
        // failing.
        super(context, 0, emojis == null ? new Emoticon[0] : emojis);
        this.useSystemDefault = useSystemDefault;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        KzEmojiTextView cell;
        // Only a recycled KzEmojiTextView is reused; any other view is dropped and a fresh cell is
        // built.
        if (convertView instanceof KzEmojiTextView) {
            cell = (KzEmojiTextView) convertView;
        } else {
            Context context = getContext();
            cell = new KzEmojiTextView(context);
            int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 44,
                    context.getResources().getDisplayMetrics());
            cell.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size));
            cell.setGravity(Gravity.CENTER);
            cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
            // Emoji images are sized to the text's pixel size, which setTextSize has just set from
            // 26sp, so images and text come out the same size.
            cell.setEmojiSize((int) cell.getTextSize());
        }
        // This is set on reused cells too, not only on new ones, so every cell gets this adapter's
        // mode.
        cell.setUseSystemDefault(useSystemDefault);
        Emoticon emoticon = getItem(position);
        cell.setText(emoticon == null ? null : emoticon.getCode());
        return cell;
    }
}
