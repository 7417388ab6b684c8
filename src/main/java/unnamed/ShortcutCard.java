/*
 * Wraps one card in a vlayout DelegateAdapter whose item count is one while isShown holds and zero
 * otherwise. The owning section reports emptiness through setSectionEmpty. The adapter binds the
 * info's texts and the listener to the inflated shortcut_card view.
 */
package unnamed;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.android.vlayout.DelegateAdapter;
import com.alibaba.android.vlayout.LayoutHelper;
import com.alibaba.android.vlayout.layout.LinearLayoutHelper;
import com.netease.bluebox.R;

/**
 * A one-row card in a section: title, text and a button that goes to the listener. Its section
 * tells it whether the section is empty (see ShortcutCardInfo.Text.onlyWhenEmpty).
 */
public class ShortcutCard {

    private final ShortcutCardInfo info;
    private final ShortcutCardInfo.Listener listener;
    private final CardAdapter adapter = new CardAdapter();
    private LayoutHelper style = new LinearLayoutHelper();
    /**
     * Starts false, so a card with onlyWhenEmpty stays hidden until its section reports that it is
     * empty.
     */
    private boolean sectionEmpty = false;

    public ShortcutCard(ShortcutCardInfo info, ShortcutCardInfo.Listener listener) {
        this.info = info;
        this.listener = listener;
    }

    /**
     * The card's margins and padding; set before its adapter is added to the list.
     */
    public void setStyle(LinearLayoutHelper style) {
        this.style = style;
    }

    public void setSectionEmpty(boolean empty) {
        // Visibility is compared before and after, so a card without onlyWhenEmpty, which is
        // always shown, never triggers a refresh here.
        boolean wasShown = isShown();
        sectionEmpty = empty;
        if (wasShown != isShown()) {
            adapter.notifyDataSetChanged();
        }
    }

    public boolean isShown() {
        return !info.onlyWhenEmpty || sectionEmpty;
    }

    public DelegateAdapter.Adapter getAdapter() {
        return adapter;
    }

    private class CardAdapter extends DelegateAdapter.Adapter<RecyclerView.ViewHolder> {

        @Override
        public LayoutHelper onCreateLayoutHelper() {
            return style;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.shortcut_card, parent, false);
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            View view = holder.itemView;
            ((TextView) view.findViewById(R.id.title)).setText(info.title);
            ((TextView) view.findViewById(R.id.desc)).setText(info.desc);
            TextView button = (TextView) view.findViewById(R.id.shortcut_btn);
            button.setText(info.action);
            // Listener already is a View.OnClickListener, so it goes to the button directly; a
            // null listener leaves the button without a handler.
            button.setOnClickListener(listener);
        }

        @Override
        public int getItemCount() {
            // Uses the same isShown as setSectionEmpty, so the count and the change check always
            // agree.
            return isShown() ? 1 : 0;
        }
    }
}
