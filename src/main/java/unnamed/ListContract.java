package unnamed;

import com.netease.bluebox.data.ImageFile;

import java.util.List;

/**
 * Contract between a paged list presenter and the view that shows it.
 */
public interface ListContract {
  interface Presenter<T> extends BasePresenter {
  }

  interface ContractView<T> extends BaseView<ListContract.Presenter<T>> {
    void showLoading();

    void showError(Throwable e);

    void showList(List<T> items);
  }

  /**
   * View of an upload queue of local images; path is the image's "file://" uri.
   */
  interface View extends BaseView {
    void onProgress(String path, int progress, int max);

    void onUploadSuccess(String path, ImageFile image);

    void onUploadFail(String path);
  }
}
