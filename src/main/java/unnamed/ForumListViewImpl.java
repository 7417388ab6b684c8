/*
 * Adapts the forum-list contract to a vlayout DelegateAdapter list and to event listeners.
 * Presenter callbacks put forums into the adapter and report the outcome through notifyListeners,
 * and errors also go to an ActivityErrorReporter built on the activity.
 */
package unnamed;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;
import com.alibaba.android.vlayout.DelegateAdapter;

public class ForumListViewImpl extends EventSource
        implements ForumListContract.ForumListView {
    protected Activity activity;
    protected boolean loading = false;
    protected DataListAdapter<ForumInfo, BaseViewHolder> adapter;
    protected ForumListContract.ForumListActions presenter;
    /**
     * Adapters for a DelegateAdapter; it starts with the forum adapter as its only entry, and
     * getItems returns this same list, not a copy.
     */
    protected List<DelegateAdapter.Adapter> items;

    @Override
    public void setPresenter(ForumListContract.ForumListActions presenter) {
        // Delegates to bindPresenter, so both entry points set the same field.
        bindPresenter((ForumListContract.ForumListActions) presenter);
    }

    public ForumListViewImpl(Activity activity,
                             DataListAdapter<ForumInfo, BaseViewHolder> adapter) {
        this.activity = activity;
        this.adapter = adapter;
        items = new ArrayList<>();
        items.add(this.adapter);
    }

    public List<DelegateAdapter.Adapter> getItems() {
        return items;
    }

    @Override
    public void showForums(List<ForumInfo> forums) {
        if(adapter != null) {
            adapter.setItems(forums);
        }
        // showForums and showNoMore both send code 1, with false here and true when no more data
        // remains; showError sends code 2.
        notifyListeners(1, false);
    }

    @Override
    public void showError(Throwable throwable) {
        ActivityErrorReporter reporter = new ActivityErrorReporter(activity);
        reporter.handleError(throwable);
        notifyListeners(2, false);
    }

    @Override
    public void showNoMore() {
        notifyListeners(1, true);
    }

    public void bindPresenter(ForumListContract.ForumListActions presenter) {
        this.presenter = presenter;
    }

    public void updateForum(ForumInfo item) {
        if(adapter != null) {
            if(item == null) {
                // A null item redraws the whole adapter instead of updating one row.
                adapter.notifyDataSetChanged();
            } else {
                adapter.updateItem(item);
            }
        }
    }
}
