/*
 * View and presenter contract for a post list, where the view receives the whole accumulated list,
 * completion and errors.
 */
package unnamed;

import java.util.List;

public interface PostsContract {
    interface ContractView extends BaseView<Presenter> {
        public void showPosts(List<ThreadItem> posts);
        public void showFinished();
        public void showError(Throwable error);
    }

    interface Presenter extends BasePresenter {
        void refresh();
        int getTotal();
    }
}
