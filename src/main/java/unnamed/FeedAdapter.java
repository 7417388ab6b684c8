/*
 * Turns a list of feed items and up to four module objects (top banner, header, bottom banner,
 * loading footer) into one flat display list for a RecyclerView. rebuildItems lays out that list,
 * and getItemViewType maps each entry to a type number by class or by identity. onCreateViewHolder
 * and onBindViewHolder use the same numbers to build and fill rows. Feed rows get a PostViewHolder
 * wired to one shared listener, which either opens the thread detail screen or asks the presenter
 * to delete the feed.
 */
package unnamed;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.netease.bluebox.R;
import com.netease.bluebox.thread.ui.ThreadDetailActivity;

import java.util.ArrayList;
import java.util.List;

public class FeedAdapter extends RecyclerView.Adapter {

    protected List<FeedItem> feeds;
    protected HotPostsModule headerBanner;
    protected PromotionView topBanner;
    protected RecommendModule bottomBanner;
    protected ShovelFragment loadingFooter;
    /**
     * Mixed list of FeedItem and module objects; its indices are the adapter positions used by
     * every notify call.
     */
    protected List displayItems;
    /**
     * Read only by rebuildItems, so changing it shows or hides the footer row only after the next
     * rebuild.
     */
    protected boolean showFooter = false;
    protected PostViewHolder.ItemListener itemListener;

    public static class BottomHolder extends RecyclerView.ViewHolder {

        public BottomHolder(View itemView) {
            super(itemView);
        }
    }

    public static class BannerHolder extends RecyclerView.ViewHolder {

        public BannerHolder(View itemView) {
            super(itemView);
        }
    }

    public static class HeaderHolder extends RecyclerView.ViewHolder {

        public HeaderHolder(View itemView) {
            super(itemView);
        }
    }

    public static class LoadingFooterHolder extends RecyclerView.ViewHolder {
        public LoadingFooterHolder(View itemView) {
            super(itemView);
        }
    }

    public FeedAdapter(HotPostsModule header, PromotionView topBanner, ShovelFragment loadingFooter, RecommendModule bottomBanner, final FeedContract.FeedPresenter presenter) {
        super();
        this.headerBanner = header;
        this.topBanner = topBanner;
        this.bottomBanner = bottomBanner;
        this.loadingFooter = loadingFooter;
        this.displayItems = new ArrayList();

        // Built once and shared by every PostViewHolder; both callbacks do nothing when the item
        // or the presenter is null.
        this.itemListener = new PostViewHolder.ItemListener() {
            @Override
            public void onItemClick(View view, FeedItem item, PostViewHolder holder) {
                if (item == null || presenter == null) {
                    return;
                }
                // The cast assumes the payload is a ThreadItem. The deserializer fills data only
                // for types 1 and 2, so other types arrive with null data and are skipped.
                ThreadItem thread = (ThreadItem) item.data;
                if (thread != null) {
                    // Clearing the new-comment counter before rebinding makes the row drop the
                    // increment as soon as the thread is opened. The view's context must be an
                    // Activity for the cast to succeed.
                    thread.incrementCount = 0;
                    holder.bindCommentCount(thread);
                    ThreadDetailActivity.start((Activity) view.getContext(), thread.id, "square_feed");
                }
            }

            @Override
            public void onUnlikeClick(View view, FeedItem item, PostViewHolder holder) {
                if (item == null || presenter == null) {
                    return;
                }
                // The presenter removes the item from its own list and then calls back into the
                // view to remove the row.
                presenter.deleteItem(item.id);
            }
        };
    }

    public void setFeeds(List<FeedItem> feeds) {
        this.feeds = feeds;
        rebuildItems();
        notifyDataSetChanged();
    }

    public void setShowFooter(boolean showFooter) {
        if (this.showFooter != showFooter) {
            this.showFooter = showFooter;
            notifyDataSetChanged();
        }
    }

    /**
     * 更新一条信息
     */
    public void refreshFeedItem(FeedItem item) {
        // The list is rebuilt first so that indexOf sees the item's new position. A position of 0,
        // or an item not in the list, sends no notification.
        rebuildItems();
        int indexOf = displayItems.indexOf(item);
        if (indexOf > 0) {
            notifyItemInserted(indexOf);
        }
    }

    /**
     * 删除某条显示项
     */
    public void removeItem(Object item) {
        // Changes displayItems only; feeds still holds the item, so the next rebuildItems puts it
        // back unless the caller's list has dropped it.
        int index = displayItems.indexOf(item);
        if (index < 0) {
            return;
        }
        displayItems.remove(index);
        notifyItemRemoved(index);
    }

    public void updateItem(Object item) {
        int index = displayItems.indexOf(item);
        if (index < 0) {
            return;
        }
        notifyItemChanged(index);
    }


    /**
     * View type numbers must match those returned by getItemViewType.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Types 0 to 4 mean feed post, top banner, header, loading footer and bottom banner; any
        // other value returns null.
        RecyclerView.ViewHolder holder = null;
        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_post, parent, false);
            holder = new PostViewHolder(view, itemListener);
        } else if (viewType == 1) {
            holder = new BannerHolder(topBanner.inflate(parent, false));
        } else if (viewType == 2) {
            holder = new HeaderHolder(headerBanner.inflate(parent, false));
        } else if (viewType == 3) {
            // The footer keeps one view, which is reused only while it is detached, because an
            // Android View can have just one parent; otherwise a fresh view is inflated.
            if (loadingFooter.getView() != null && loadingFooter.getView().getParent() == null) {
                holder = new LoadingFooterHolder(loadingFooter.getView());
            } else {
                holder = new LoadingFooterHolder(loadingFooter.inflate(parent, false));
            }
        } else if (viewType == 4) {
            holder = new BottomHolder(bottomBanner.inflate(parent, false));
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Only feed posts and the bottom banner are bound here; the other modules fill their own
        // views.
        int type = getItemViewType(position);
        if (type == 0) {
            FeedItem item = (FeedItem) displayItems.get(position);
            ((PostViewHolder) holder).bind(item, -1);
        } else if (type == 4) {
            this.bottomBanner.refreshAdapter();
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List payloads) {
        // Only the first payload is read, and it must be an Integer. A value of 1 rebinds just the
        // life part of a post row through bindLife; any other value, or no payload, does a full
        // bind.
        if (CommonUtils.isListEmpty(payloads)) {
            onBindViewHolder(holder, position);
        } else {
            Integer i = (Integer) payloads.get(0);
            if (i.intValue() == 1) {
                if (holder instanceof PostViewHolder) {
                    FeedItem item = (FeedItem) displayItems.get(position);
                    ((PostViewHolder) holder).bindLife(item);
                }
            } else {
                onBindViewHolder(holder, position);
            }

        }
    }

    @Override
    public int getItemCount() {
        return displayItems == null ? 0 : displayItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Modules are matched by identity; any unknown object gives -1, which onCreateViewHolder
        // turns into a null holder.
        Object item = displayItems.get(position);
        if (item instanceof FeedItem) {
            return 0;
        } else if (item == headerBanner) {
            return 2;
        } else if (item == loadingFooter) {
            return 3;
        } else if (item == topBanner) {
            return 1;
        } else if (item == bottomBanner) {
            return 4;
        }

        return -1;
    }

    public void rebuildItems() {
        // start is 1 when the first feed took the top slot; end caps the first run of feeds at
        // index 4.
        int start = 0;
        int end = 0;

        displayItems.clear();
        if (topBanner != null && topBanner.hasPromotions()) {
            displayItems.add(topBanner);
        } else {
            if (!CommonUtils.isListEmpty(feeds)) {
                displayItems.add(feeds.get(0));
                start = 1;
            }
        }

        if (headerBanner != null && headerBanner.hasData()) {
            displayItems.add(headerBanner);
        }

        // Example with six feeds, no promotions, header and bottom present and the footer shown:
        // f0, header, f1, f2, f3, bottom, f4, f5, footer. With one feed and no promotions, start
        // and end are both 1, so this run is empty.
        if (feeds != null) {
            if (feeds.size() > 4) {
                end = 4;
            } else {
                end = feeds.size();
            }

            displayItems.addAll(feeds.subList(start, end));
        }

        if (bottomBanner != null && bottomBanner.hasItems()) {
            displayItems.add(bottomBanner);
        }

        if (feeds != null) {
            // Continues where the first run stopped, so each feed appears exactly once; with four
            // or fewer feeds this adds nothing.
            displayItems.addAll(feeds.subList(end, feeds.size()));
        }

        if (showFooter && loadingFooter != null) {
            displayItems.add(loadingFooter);
        }
    }

}
