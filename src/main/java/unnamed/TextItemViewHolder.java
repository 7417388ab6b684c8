/*
 * Holds a single text row whose label and click handling both come from a ClickableItem. The item
 * is swapped in by setItem, and the view's click listener, set once in the constructor, sends each
 * click to whichever item is current.
 */
package unnamed;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.netease.bluebox.R;

public class TextItemViewHolder extends RecyclerView.ViewHolder {

    ClickableItem listener;
    TextView textView;

    public TextItemViewHolder(final View itemView) {
        super(itemView);
        textView = (TextView) itemView.findViewById(R.id.text);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null){
                    listener.onItemClick(v);
                }
            }
        });
    }

    /**
     * A null item turns clicks off but leaves the old text on screen.
     */
    public void setItem(ClickableItem item){
        listener = item;
        if(listener != null){
            textView.setText(listener.getText());
        }
    }

    public interface ClickableItem{
        String getText();
        void onItemClick(View view);
    }
}
