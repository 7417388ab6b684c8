/*
 * Pairs the feed screen's view and presenter interfaces. The presenter loads, refreshes, prepends
 * and deletes feeds, and the view receives whole lists or single-row changes given by position.
 */
package unnamed;

import java.util.List;

public interface FeedContract {

    public interface FeedView extends BaseView<FeedPresenter> {
        void showFeeds(List<FeedItem> feeds);

        void showError(Throwable error);

        void updateItem(int position, FeedItem item);

        void refreshCountdown();

        void removeItem(int position, FeedItem item);

        void insertItem(int position, FeedItem item);

        void showNoMore();
    }

    public interface FeedPresenter extends BasePresenter {
        void loadMore();

        void refresh();

        void loadNewer();

        void deleteItem(int feedId);
    }
}
