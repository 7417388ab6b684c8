/*
 * Pairs the forum-list actions a view can trigger with the view callbacks the presenter uses to
 * show a page, the end of the data or an error.
 */
package unnamed;

import java.util.List;

public interface ForumListContract {
    interface ForumListActions extends BasePresenter {
        void loadMore();
        void refresh();
        void removeForum(final ForumInfo forum);
        void addForum(final ForumInfo forum);
    }

    interface ForumListView extends BaseView<ForumListActions> {
        void showNoMore();
        void showError(Throwable throwable);
        void showForums(List<ForumInfo> forums);
    }
}
