/*
 * Declares the editor view, which shows edit data, loading, submit state and the resulting thread
 * id, and a presenter that caches drafts and exposes the item registry.
 */
package unnamed;

import com.netease.bluebox.domain.model.ThreadEditInfo;

public interface ThreadEditorContract {
    interface ThreadEditView extends BaseView<ThreadEditPresenter> {
        MessageCallback getErrorHandler();
        void showEditInfo(ThreadEditInfo info);
        void setLoading(boolean loading);
        void setSubmitEnabled(boolean enabled);
        void setStatus(int threadId);
    }

    interface ThreadEditPresenter extends BasePresenter {
        void saveDraft(ThreadEditInfo info);
        RichItemRegistry getItemManager();
    }
}
