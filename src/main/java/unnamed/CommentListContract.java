/*
 * Lists the calls the comment detail presenter makes on its view: sort type, input clearing, an
 * error callback, the comment, reply pages with a reset flag and total count, loading state, like,
 * remove and report marks by comment id, and the group extra.
 */
package unnamed;

import com.netease.bluebox.domain.model.CommentInfo;

import java.util.List;

public interface CommentListContract{

    public interface Presenter extends BasePresenter {

    }

    public interface ContractView extends BaseView<Presenter> {

        public void setSortType(int type);

        public void clearInput();

        public MessageCallback getErrorCallback();

        public void showComment(CommentInfo thread);

        public void showReplies(List<CommentInfo> replies, boolean isReset, int count);

        public void setLoading(boolean hasMore);

        public void showLoading();

        public void showLiking(int commentId);

        public void removeComment(int commentId);

        public void markReported(int commentId);

        public void showExtra(GroupInfo group);
    }

}
