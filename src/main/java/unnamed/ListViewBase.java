/*
 * Passes list results from a presenter into a DataListAdapter and broadcasts state events through
 * EventSource. The adapter is the only entry in dataList, which callers read through getDataList
 * as a delegate adapter list.
 */
package unnamed;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;
import com.alibaba.android.vlayout.DelegateAdapter;

public class ListViewBase<T> extends EventSource
    implements ListContract.ContractView {

  protected ListContract.Presenter presenter;
  protected boolean loading = false;
  protected Activity activity;
  protected DataListAdapter listener;
  protected List<DelegateAdapter.Adapter> dataList;

  @Override
  public void setPresenter(BasePresenter presenter) {
    addListener((ListContract.Presenter) presenter);
  }

  public ListViewBase(Activity activity, DataListAdapter listener) {
    this.activity = activity;
    this.listener = listener;

    this.dataList = new ArrayList<>();
    dataList.add(this.listener);
  }

  public List<DelegateAdapter.Adapter> getDataList() {
    return dataList;
  }

  /**
   * Items reach the adapter only if one was given, but listeners are notified with code 1 and
   * false either way; showLoading sends code 1 with true, and showError sends code 2.
   */
  @Override
  public void showList(List items) {
    if (listener != null) {
      listener.setItems(items);
    }
    notifyListeners(1, false);
  }

  @Override
  public void showError(Throwable e) {
    new ActivityErrorReporter(activity).handleError(e);
    notifyListeners(2, false);
  }

  @Override
  public void showLoading() {
    notifyListeners(1, true);
  }

  public void addListener(ListContract.Presenter presenter) {
    this.presenter = presenter;
  }
}
