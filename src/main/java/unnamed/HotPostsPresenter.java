/*
 * Loads the hot-post list from a PostListService and passes results, errors and tap requests to
 * its DigView. The constructor registers the presenter with the view at once. Loading starts from
 * onStartInternal, with the fetch done on the I/O scheduler and the result delivered on the
 * Android main thread.
 */
package unnamed;

import com.netease.bluebox.api.ListResponse;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class HotPostsPresenter extends RxPresenter<DigContract.DigView> implements DigContract.DigPresenter {

    PostListService dataSource;

    public HotPostsPresenter(DigContract.DigView v, PostListService source) {
        super(v);
        v.setPresenter(this);
        dataSource = source;
    }

    @Override
    public void onStartInternal() {
        loadHotPosts();
    }

    @Override
    public void startDig(int digId) {
        // The view starts the navigation, and the presenter only forwards the tapped id.
        view.showDigResult(digId);
    }


    private void loadHotPosts() {
        dataSource.fetchPosts()
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<ListResponse<ThreadItem>>() {
                    @Override
                    public void call(ListResponse<ThreadItem> listResponse) {
                        handleResponse(listResponse);
                    }

                    public void handleResponse(ListResponse<ThreadItem> response) {
                        // A null response or null data produces no call to the view, so the
                        // previous list stays on screen.
                        if (response != null && response.data != null) {
                            view.showDigs(response.data);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        handleError(throwable);
                    }


                    public void handleError(Throwable e) {
                        view.showError(e);
                    }
                });
    }
}
