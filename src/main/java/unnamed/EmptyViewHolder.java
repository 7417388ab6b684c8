/*
 * Row holder for an empty placeholder: binding draws nothing, and a tap reports the clicked view
 * with a null forum to the listener, so listeners must accept a null forum.
 */
package unnamed;

import android.view.View;

public class EmptyViewHolder  extends BaseViewHolder {
    OnForumClickListener listener;

    public EmptyViewHolder(View itemView, OnForumClickListener listener) {
        super(itemView);
        this.listener = listener;
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (EmptyViewHolder.this.listener != null) {
                    EmptyViewHolder.this.listener.onItemClick(view, null);
                }
            }
        });
    }

    @Override
    public void bind(Object item, Object... extras) {
    }
}
