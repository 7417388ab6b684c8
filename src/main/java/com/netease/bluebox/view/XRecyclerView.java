/*
 * Extends RecyclerView with a footer row that loads more items when the user scrolls to the end.
 * Any adapter given to setAdapter is wrapped in LoadMoreAdapter. The wrapper forwards the wrapped
 * adapter's rows and change events and, while bottom refresh is on, adds one footer row bound to a
 * BottomHolder. A scroll listener, registered only while an OnBottomRefreshListener is set, shows
 * the footer's loading state and calls loadMore once the last row is visible. loadMore posts the
 * callback after a delay and sets the loading flag, and the caller must then call finishLoading or
 * loadFailed, or scrolling starts no further load.
 */
package com.netease.bluebox.view;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.netease.bluebox.R;

import java.util.List;

public class XRecyclerView extends RecyclerView {
    /**
     * Runs on the UI thread about one second after a bottom load starts, whether the load came
     * from scrolling to the end or from a tap on the footer.
     */
    public interface OnBottomRefreshListener {
        void onBottomRefresh();
    }

    private OnBottomRefreshListener bottomRefreshListener;
    /**
     * Set by loadMore as soon as it posts the callback and cleared by finishLoading or loadFailed;
     * while it is set, scrolling starts no new load.
     */
    private boolean loading;
    /**
     * Set by loadFailed and cleared by finishLoading; while it is set, scrolling starts no load
     * and the footer binds in its failed state, so only a tap on the footer retries.
     */
    private boolean loadFailed;
    /**
     * Decides whether the footer row exists; getItemCount, getItemViewType and the grid span
     * lookup all read it, so a change needs an adapter refresh to take effect on screen.
     */
    private boolean bottomRefreshable;
    private OnScrollListener scrollListener;

    public XRecyclerView(Context context) {
        super(context);
        init();
    }

    public XRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        loading = false;
        bottomRefreshable = false;
        loadFailed = false;
        bottomRefreshListener = null;
        // Created once so that setOnBottomRefreshListener can remove the same instance it added.
        scrollListener = new OnScrollListener() {
            // Per-gesture flags: loadTriggered stops a second load within one scroll, and
            // loadingShown stops repeated footer updates; both are reset when scrolling settles to
            // idle.
            private boolean loadTriggered = false;
            private boolean loadingShown = false;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == SCROLL_STATE_IDLE) {
                    if (loadTriggered) {
                        loadTriggered = false;
                    }
                    if (loadingShown) {
                        loadingShown = false;
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // A dy of 0 skips onScrolled calls that involve no vertical movement, such as the
                // one made after a layout pass.
                if (isBottomRefreshable() && !isLoading() && !loadTriggered && dy != 0 && !loadFailed) {
                    Adapter adapter = getAdapter();
                    // This only has an effect if the footer is already attached, but loadingShown
                    // is set either way, so it runs at most once per gesture.
                    if (!loadingShown && adapter instanceof LoadMoreAdapter) {
                        ((LoadMoreAdapter) adapter).showLoading();
                        loadingShown = true;
                    }
                    if (isAtBottom()) {
                        // loadMore returns false when no listener is set, which leaves
                        // loadTriggered clear so a later scroll tries again.
                        loadTriggered = loadMore();
                    }
                }
            }
        };
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // The adapter is always wrapped before it is passed on, so getAdapter returns the
        // LoadMoreAdapter and not the caller's adapter.
        if (adapter != null) {
            adapter = new LoadMoreAdapter(adapter);
            super.setAdapter(adapter);
        }
    }

    /**
     * Other layout managers yield NO_POSITION, which makes isAtBottom false; GridLayoutManager
     * takes the linear branch because it extends LinearLayoutManager.
     */
    private int findLastVisiblePosition() {
        int lastPosition = RecyclerView.NO_POSITION;
        LayoutManager layoutManager = getLayoutManager();
        if (layoutManager instanceof LinearLayoutManager) {
            lastPosition = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
        } else if (layoutManager instanceof StaggeredGridLayoutManager) {
            // Passing null makes the layout manager allocate an array with one entry per span; the
            // spans can end at different positions, so the largest is kept.
            int[] positions = ((StaggeredGridLayoutManager) layoutManager).findLastVisibleItemPositions(null);
            for (int pos : positions) {
                lastPosition = pos > lastPosition ? pos : lastPosition;
            }
        }
        return lastPosition;
    }

    /**
     * Position of the first visible row, or NO_POSITION for layout managers other than linear
     * (including grid) or staggered grid. For a staggered grid the smallest first position over
     * all spans is used.
     */
    public int getFirstVisiblePosition() {
        int firstPosition = RecyclerView.NO_POSITION;
        LayoutManager layoutManager = getLayoutManager();
        if (layoutManager instanceof LinearLayoutManager) {
            firstPosition = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
        } else if (layoutManager instanceof StaggeredGridLayoutManager) {
            int[] positions = ((StaggeredGridLayoutManager) layoutManager).findFirstVisibleItemPositions(null);
            for (int pos : positions) {
                if (firstPosition == RecyclerView.NO_POSITION || pos < firstPosition) {
                    firstPosition = pos;
                }
            }
        }
        return firstPosition;
    }

    /**
     * The row view at getFirstVisiblePosition, or null when there is none.
     */
    public View getFirstVisibleView() {
        int position = getFirstVisiblePosition();
        return position == RecyclerView.NO_POSITION ? null : getLayoutManager().findViewByPosition(position);
    }

    // Notifies the listener after a short delay; returns whether a load was started.
    private boolean loadMore() {
        boolean result = false;
        if (bottomRefreshListener != null) {
            // Because of the delay the listener runs later on the UI thread, and the null check is
            // repeated inside since the listener may be cleared in the meantime.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (bottomRefreshListener != null) {
                        bottomRefreshListener.onBottomRefresh();
                    }
                }
            }, 1000);
            // loading is set at once, not when the callback runs, so scrolling during the delay
            // cannot start a second load.
            loading = true;
            result = true;
        }
        return result;
    }

    /**
     * Compares against the wrapper's count, so with the footer on this means the footer is
     * visible. Example: 20 wrapped rows plus the footer give a count of 21, so the last visible
     * position must be 20.
     */
    public boolean isAtBottom() {
        boolean result = false;
        int lastPosition = findLastVisiblePosition();
        if (lastPosition != RecyclerView.NO_POSITION && lastPosition == getAdapter().getItemCount() - 1) {
            result = true;
        }
        return result;
    }

    public void scrollToTop() {
        smoothScrollToPosition(0);
    }

    /**
     * Sets bottomRefreshable directly rather than through setBottomRefreshable, so the adapter is
     * not notified that the footer row was added or removed.
     */
    public void setOnBottomRefreshListener(OnBottomRefreshListener listener) {
        bottomRefreshListener = listener;
        if (bottomRefreshListener != null) {
            addOnScrollListener(scrollListener);
            bottomRefreshable = true;
        } else {
            removeOnScrollListener(scrollListener);
            bottomRefreshable = false;
        }
    }

    public boolean isLoading() {
        return loading;
    }

    /**
     * Clearing loadFailed as well lets scrolling start loads again after an earlier failure.
     */
    public void finishLoading() {
        loading = false;
        loadFailed = false;
    }

    public void loadFailed() {
        loading = false;
        loadFailed = true;
        if (getAdapter() != null) {
            // Rebinds the last row, which is the footer while bottom refresh is on, so
            // onBindViewHolder switches it to the failed state.
            getAdapter().notifyItemChanged(getAdapter().getItemCount() - 1);
        }
    }

    public void setBottomRefreshable(boolean enabled) {
        setBottomRefreshable(enabled, true);
    }

    /**
     * When refresh is false only the flag changes and the caller must refresh the rows; an
     * unchanged value does nothing.
     */
    public void setBottomRefreshable(boolean enabled, boolean refresh) {
        if (bottomRefreshable != enabled) {
            bottomRefreshable = enabled;
            if (getAdapter() != null && refresh) {
                getAdapter().notifyDataSetChanged();
            }
        }
    }

    public boolean isBottomRefreshable() {
        return bottomRefreshable;
    }

    /**
     * Puts the footer row in a state: 1 hidden, 2 tap to load, 3 loading, 4 failed. Does nothing
     * before the footer row exists.
     */
    public void setFooterState(int state) {
        Adapter adapter = getAdapter();
        if (adapter instanceof LoadMoreAdapter && ((LoadMoreAdapter) adapter).bottomHolder != null) {
            ((LoadMoreAdapter) adapter).bottomHolder.setState(state);
        }
    }

    /**
     * Positions below the wrapped count map one to one onto the wrapped adapter, and while bottom
     * refresh is on, position wrappedCount is the footer.
     */
    class LoadMoreAdapter extends Adapter<ViewHolder> {
        private Adapter wrappedAdapter;
        /**
         * The footer holder while it is attached to the window, otherwise null; it is set and
         * cleared by the attach and detach callbacks.
         */
        private BottomHolder bottomHolder;

        /**
         * Relays each change in the wrapped adapter to this adapter's observers at the same
         * positions, which stay valid because the footer sits after all wrapped rows.
         */
        private AdapterDataObserver dataObserver = new AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                super.onItemRangeChanged(positionStart, itemCount);
                LoadMoreAdapter.this.notifyItemRangeChanged(positionStart, itemCount);
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
                notifyItemRangeChanged(positionStart, itemCount, payload);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                super.onItemRangeInserted(positionStart, itemCount);
                LoadMoreAdapter.this.notifyItemRangeInserted(positionStart, itemCount);
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                super.onItemRangeRemoved(positionStart, itemCount);
                LoadMoreAdapter.this.notifyItemRangeRemoved(positionStart, itemCount);
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                // Example: moving 1 item from 2 to 5 marks 4 rows, positions 2 through 5, as
                // changed.
                super.onItemRangeMoved(fromPosition, toPosition, itemCount);
                // A move is reported as a change over the range spanning both positions, not as a
                // move.
                LoadMoreAdapter.this.notifyItemRangeChanged(Math.min(fromPosition, toPosition),
                        Math.abs(toPosition - fromPosition) + itemCount);
            }
        };

        /**
         * Registering the observer is what carries the wrapped adapter's later changes through to
         * this adapter.
         */
        private LoadMoreAdapter(Adapter wrappedAdapter) {
            if (this.wrappedAdapter != null) {
                notifyItemRangeRemoved(0, this.wrappedAdapter.getItemCount());
                this.wrappedAdapter.unregisterAdapterDataObserver(dataObserver);
            }
            this.wrappedAdapter = wrappedAdapter;
            this.wrappedAdapter.registerAdapterDataObserver(dataObserver);
            notifyItemRangeInserted(0, this.wrappedAdapter.getItemCount());
        }

        private boolean isBottomPosition(int position) {
            // Read by the grid span lookup; it is true only for the last position, and only while
            // the footer is on.
            return isBottomRefreshable() && position == getItemCount() - 1;
        }

        @Override
        public int getItemCount() {
            int result = 0;
            if (wrappedAdapter != null) {
                int wrappedCount = wrappedAdapter.getItemCount();
                // An empty wrapped adapter gives no rows at all, so the footer never shows alone.
                // Example: 10 wrapped rows give 11 with the footer on and 10 with it off.
                if (wrappedCount != 0) {
                    result = isBottomRefreshable() ? wrappedCount + 1 : wrappedCount;
                }
            }
            return result;
        }

        // The footer row uses the view type Integer.MIN_VALUE + 1.
        @Override
        public int getItemViewType(int position) {
            if (isBottomRefreshable()) {
                // With the footer on, any position past the wrapped rows gets the footer type, so
                // the wrapped adapter's own types must not use that value.
                return wrappedAdapter != null && position < wrappedAdapter.getItemCount() ? wrappedAdapter.getItemViewType(position)
                        : Integer.MIN_VALUE + 0x00000001;
            }
            return wrappedAdapter != null ? wrappedAdapter.getItemViewType(position) : super.getItemViewType(position);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ViewHolder holder;
            // Only the footer type is inflated here; every other type is delegated to the wrapped
            // adapter.
            if (viewType == Integer.MIN_VALUE + 0x00000001) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_bottom_refresh_item, parent, false);
                holder = new BottomHolder(view);
            } else {
                holder = wrappedAdapter.onCreateViewHolder(parent, viewType);
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position, List<Object> payloads) {
            if (holder instanceof BottomHolder) {
                // The footer ignores payloads and is always fully rebound.
                onBindViewHolder(holder, position);
            } else if (wrappedAdapter != null && position < wrappedAdapter.getItemCount()) {
                wrappedAdapter.onBindViewHolder(holder, position, payloads);
            }
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            if (holder instanceof BottomHolder) {
                BottomHolder bottom = (BottomHolder) holder;
                // Footer state at bind time: failed if the last load failed; tap to load while the
                // list is not scrolled, with a vertical offset of 0; loading otherwise.
                if (loadFailed) {
                    bottom.setState(BottomHolder.STATE_FAILED);
                } else if (computeVerticalScrollOffset() == 0) {
                    bottom.setState(BottomHolder.STATE_CLICK_TO_LOAD);
                } else {
                    bottom.setState(BottomHolder.STATE_LOADING);
                }
            } else if (wrappedAdapter != null && position < wrappedAdapter.getItemCount()) {
                wrappedAdapter.onBindViewHolder(holder, position);
            }
        }

        @Override
        public void onViewDetachedFromWindow(ViewHolder holder) {
            super.onViewDetachedFromWindow(holder);
            if (holder instanceof BottomHolder) {
                // Clearing the reference keeps showLoading and setFooterState from changing a
                // holder that is off screen or reused.
                bottomHolder = null;
            }
        }

        @Override
        public void onViewAttachedToWindow(ViewHolder holder) {
            super.onViewAttachedToWindow(holder);
            if (holder instanceof BottomHolder) {
                bottomHolder = (BottomHolder) holder;
                ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
                // In a staggered grid the footer is marked full span so that it covers every
                // column.
                if (lp instanceof StaggeredGridLayoutManager.LayoutParams) {
                    ((StaggeredGridLayoutManager.LayoutParams) lp).setFullSpan(true);
                }
            }
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);

            LayoutManager layoutManager = recyclerView.getLayoutManager();
            // The layout manager is read when the adapter is attached, so a grid must be set
            // before setAdapter for its footer to fill a row.
            if (layoutManager instanceof GridLayoutManager) {
                final GridLayoutManager grid = (GridLayoutManager) layoutManager;
                final GridLayoutManager.SpanSizeLookup spanSizeLookup = grid.getSpanSizeLookup();
                // The footer spans the whole row.
                grid.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        // Other rows keep the previous lookup. Example: with 3 spans and 10
                        // wrapped rows, position 10 gets a size of 3.
                        return isBottomPosition(position) ? grid.getSpanCount() : spanSizeLookup.getSpanSize(position);
                    }
                });
            }
        }

        public void showLoading() {
            if (bottomHolder != null) {
                bottomHolder.setState(BottomHolder.STATE_LOADING);
            }
        }
    }

    /**
     * The footer row's holder, which also owns the click handling that starts or retries a load.
     */
    class BottomHolder extends ViewHolder {
        private static final int STATE_HIDDEN = 0x00000001;
        private static final int STATE_CLICK_TO_LOAD = 0x00000002;
        private static final int STATE_LOADING = 0x00000003;
        private static final int STATE_FAILED = 0x00000004;

        private TextView textView;
        private ProgressBar progressBar;

        /**
         * Starts at 0, which matches no state, so the first setState call always applies.
         */
        private int state;

        BottomHolder(View view) {
            super(view);
            textView = (TextView) view.findViewById(R.id.textView);
            progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
            state = 0;
        }

        private void setState(int newState) {
            // A repeated state does nothing, which keeps the click listener from being replaced on
            // every bind.
            if (state != newState) {
                state = newState;
                switch (state) {
                    case STATE_HIDDEN:
                        progressBar.setVisibility(View.GONE);
                        textView.setVisibility(View.GONE);
                        textView.setText("");
                        break;
                    case STATE_CLICK_TO_LOAD:
                        progressBar.setVisibility(View.GONE);
                        textView.setVisibility(View.VISIBLE);
                        textView.setText("点击加载更多");
                        break;
                    case STATE_LOADING:
                        progressBar.setVisibility(View.VISIBLE);
                        textView.setVisibility(View.GONE);
                        textView.setText("");
                        break;
                    case STATE_FAILED:
                        progressBar.setVisibility(View.GONE);
                        textView.setVisibility(View.VISIBLE);
                        textView.setText("加载失败，点击重试");
                        break;
                    // Any other value is stored but changes no view, and the code below still
                    // removes the click listener.
                    default:
                        break;
                }
                if (state == STATE_CLICK_TO_LOAD || state == STATE_FAILED) {
                    // Only the tap-to-load and failed states are clickable; a tap shows the
                    // spinner and calls loadMore directly, without the scroll listener's checks.
                    // loadFailed stays set until finishLoading.
                    itemView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            setState(STATE_LOADING);
                            loadMore();
                        }
                    });
                } else {
                    itemView.setOnClickListener(null);
                }
            }
        }
    }
}
