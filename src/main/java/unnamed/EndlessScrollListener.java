/*
 * Watches a RecyclerView's scrolling and calls LoadMoreListener.onLoadMore when the last visible
 * row comes near the end of a linear list.
 */
package unnamed;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Asks for the next page when a list scrolled downwards shows one of its last rows. It asks once
 * per list length, so a page that adds rows allows the next request.
 */
public class EndlessScrollListener extends RecyclerView.OnScrollListener {
    public interface LoadMoreListener {
        void onLoadMore();
    }

    /**
     * How many rows before the end count as reaching it.
     */
    private static final int VISIBLE_THRESHOLD = 2;

    private final LinearLayoutManager layoutManager;
    private final LoadMoreListener listener;
    /**
     * Holds the item count at the last request; -1 means no request has been made yet.
     */
    private int requestedAtCount = -1;

    public EndlessScrollListener(LinearLayoutManager layoutManager, LoadMoreListener listener) {
        this.layoutManager = layoutManager;
        this.listener = listener;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        // Scrolls with dy of zero or less (upward, or sideways only) never start a load.
        if (dy <= 0 || listener == null) {
            return;
        }
        int total = layoutManager.getItemCount();
        int lastVisible = layoutManager.findLastVisibleItemPosition();
        // With 20 rows, the end counts as reached once row 17 (20 - 1 - 2) is visible. The next
        // request then waits until the count is no longer 20.
        if (total > 0 && lastVisible >= total - 1 - VISIBLE_THRESHOLD && total != requestedAtCount) {
            requestedAtCount = total;
            listener.onLoadMore();
        }
    }
}
