/*
 * Hosts the recommendation area, which shows either a user list or a team list as a child
 * component, depending on the type the presenter sends. showList releases the old child, builds
 * the new one, attaches it if the root view exists and notifies listeners. If the list arrives
 * before the views, initViews attaches the child, so either order works. A change button asks the
 * presenter for a fresh batch, with throttling.
 */
package unnamed;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.netease.bluebox.R;

import java.util.List;

public class RecommendModule extends ViewComponent implements RecommendContract.RecommendView {

    View rootView;
    ViewComponent childModule;
    List items;
    RecommendContract.RecommendPresenter presenter;
    View changeButton;
    RecyclerView recyclerView;

    @Override
    public void setPresenter(RecommendContract.RecommendPresenter p) {
        addListener((RecommendContract.RecommendPresenter) p);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.module_recommend;
    }

    @Override
    protected void initViews(View rootView) {
        this.rootView = rootView;
        changeButton = rootView.findViewById(R.id.change);
        changeButton.setOnClickListener(new View.OnClickListener() {
            // Starts at zero, so the first click always passes; kept per listener instance, so the
            // state lasts as long as this button's listener.
            long lastClickTime = 0;

            @Override
            public void onClick(View v) {
                // allow at most one reload every 3 seconds
                long now = System.currentTimeMillis();
                // For example, a click at 10 000 ms followed by one at 12 000 ms gives a gap of 2
                // 000 ms, which shows the toast instead of reloading.
                if (now - lastClickTime > 3000) {
                    lastClickTime = now;
                    // Passing false keeps the presenter's current category, which follows the type
                    // of the last response.
                    presenter.reload(false);
                } else {
                    ToastUtils.showToast((Activity) v.getContext(), "点击太快啦，给我几秒钟找找新内容吧~");
                }
            }
        });
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerview);
        if (childModule != null) {
            childModule.attachView(rootView);
        }
    }

    @Override
    public void release() {
        if (childModule != null) {
            childModule.release();
        }
    }

    @Override
    public void showList(int type, List data) {
        items = data;
        if (childModule != null) {
            childModule.release();
        }
        if (type == 1) {
            // Type 1 builds a user list whose own presenter receives the data directly, while type
            // 2 hands the data to a team list.
            childModule = new RecommendUserFragment();
            new RecommendUserPresenter((RecommendUserFragment) childModule, new FollowServiceImpl()).setUsers(data);
        } else if (type == 2) {
            childModule = new TeamListFragment();
            ((TeamListFragment) childModule).showList(type, data);
        }
        if (childModule != null && rootView != null) {
            childModule.attachView(rootView);
        }
        notifyListeners(0, null);
    }

    @Override
    public void showError(Throwable e) {

    }

    public void addListener(RecommendContract.RecommendPresenter e) {
        this.presenter = e;
    }

    public boolean hasItems() {
        // Reads the last list from showList, whatever its type.
        return !CommonUtils.isListEmpty(items);
    }

    public void refreshAdapter() {
        if (recyclerView != null && recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }
}
