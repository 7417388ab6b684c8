/*
 * Pairs the comment editor's presenter with the view calls it makes: an error callback, upload
 * progress as a 0–100 percentage, showing a loaded draft, clearing input and switching the
 * submitting state.
 */
package unnamed;

import com.netease.bluebox.domain.model.CommentEditInfo;

public interface CommentEditContract {

    public interface Presenter extends BasePresenter {

    }

    public interface ContractView extends BaseView<Presenter> {

        public MessageCallback getErrorCallback();

        public void showUploadProgress(float percent);

        public void showEditInfo(CommentEditInfo editInfo);

        public void clearInput();

        public void setSubmitting(boolean isSubmitting);

    }

}
