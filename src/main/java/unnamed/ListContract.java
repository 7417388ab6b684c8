package unnamed;

import java.util.List;

/**
 * Contract between a paged list presenter and the view that shows it.
 */
public interface ListContract {
  interface Presenter<T> extends BasePresenter {
  }

  interface View2<T> extends BaseView<ListContract.Presenter<T>> {
    void showLoading();

    void showError(Throwable e);

    void showList(List<T> items);
  }
}
