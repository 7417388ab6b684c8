/*
 * A vlayout section with one item while shown and none otherwise. Its single view is built and
 * filled from the fixed Info when the holder is created, so binding has nothing to do, and
 * setShown is the only switch.
 */
package unnamed;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.alibaba.android.vlayout.DelegateAdapter;
import com.alibaba.android.vlayout.LayoutHelper;
import com.alibaba.android.vlayout.layout.LinearLayoutHelper;
import com.netease.bluebox.view.KzBlankView;

/**
 * A list section that shows one blank page (picture and text) while it is shown, and nothing
 * otherwise.
 */
public class BlankPage extends DelegateAdapter.Adapter<RecyclerView.ViewHolder> {

    /**
     * The blank page's picture (a drawable id; 0 keeps the default one) and text.
     */
    public static class Info {
        public final int drawableId;
        public final String text;

        public Info(int drawableId, String text) {
            this.drawableId = drawableId;
            this.text = text;
        }
    }

    private final Info info;
    private boolean shown = false;

    public BlankPage(Info info) {
        this.info = info;
    }

    public void setShown(boolean shown) {
        // Notifying only on a real change avoids a full data-set refresh when a caller repeats the
        // current state.
        if (this.shown != shown) {
            this.shown = shown;
            notifyDataSetChanged();
        }
    }

    @Override
    public LayoutHelper onCreateLayoutHelper() {
        return new LinearLayoutHelper();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        KzBlankView blankView = new KzBlankView(parent.getContext());
        // Full width, and only as tall as its content.
        blankView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        if (info.drawableId != 0) {
            blankView.setImageDrawableId(info.drawableId);
        }
        blankView.setText(info.text);
        // RecyclerView.ViewHolder is abstract, hence the empty anonymous subclass around the blank
        // view.
        return new RecyclerView.ViewHolder(blankView) {
        };
    }

    /**
     * Empty because the picture and text never change after the holder is made.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    }

    @Override
    public int getItemCount() {
        return shown ? 1 : 0;
    }
}
