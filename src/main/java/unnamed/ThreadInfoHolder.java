/*
 * View holder for one thread card. It shows the first image, the title and a line of comment and
 * view counts, and it reports clicks on the card together with the bound ThreadItem.
 */
package unnamed;

import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.netease.bluebox.R;

public class ThreadInfoHolder extends BaseViewHolder<ThreadItem> {

    private ItemActionListener<ThreadItem> listener;
    private SimpleDraweeView image;
    private TextView name;
    private TextView stats;
    private ThreadItem thread;

    public ThreadInfoHolder(View itemView, final ItemActionListener<ThreadItem> listener) {
        super(itemView);
        this.listener = listener;
        name = (TextView) itemView.findViewById(R.id.name);
        stats = (TextView) itemView.findViewById(R.id.comment_and_share);
        image = (SimpleDraweeView) itemView.findViewById(R.id.image);
        ImageHelper.tintImageView(image);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ThreadInfoHolder.this.listener != null) {
                    // thread is read when the click happens, so the click reports the last item
                    // bound, which may be null.
                    ThreadInfoHolder.this.listener.onItemAction(v, thread);
                }
            }
        });
    }

    @Override
    public void bind(ThreadItem data, Object... payload) {
        thread = data;
        // A null thread leaves the previous contents on screen.
        if (thread != null) {
            if (!CommonUtils.isListEmpty(thread.images)) {
                image.setVisibility(View.VISIBLE);
                // Only the first image is used. Its URL, the preset 9 and its own width and height
                // go through applyImagePreset before loading.
                ImageHelper.loadImageDefault(image, ImageHelper.applyImagePreset(thread.images.get(0).getUrl(),
                        9,
                        thread.images.get(0).width,
                        thread.images.get(0).height));
            } else {
                // Clearing the URI stops a reused holder from showing the previous thread's
                // picture; the view's visibility is left as it was.
                image.setImageURI((Uri) null);
            }
            name.setText(thread.title);
            // The format yields text such as 12评论 · 340浏览 for 12 comments and 340 views.
            stats.setText(String.format("%d评论 · %d浏览", thread.commentCount, thread.browseCount));
        }

    }
}
