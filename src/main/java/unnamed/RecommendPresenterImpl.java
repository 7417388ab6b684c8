/*
 * Fetches recommendations from a SquareSource and shows each result by its type code, starting
 * with a default category string. Each response updates currentType from its simple type, so later
 * loads without a reset ask for the category that was last shown. Fetches run on the I/O
 * scheduler, and the view is updated on the main thread. Each subscription is kept in the
 * presenter's subscriptions.
 */
package unnamed;

import com.netease.bluebox.api.ListResponse;
import com.netease.bluebox.data.UnknowData;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class RecommendPresenterImpl extends RxPresenter<RecommendContract.RecommendView> implements RecommendContract.RecommendPresenter {

    private SquareSource source;
    private String defaultType = "";
    /**
     * Becomes "group" or "user" after a response, and a reload with reset set to true puts it back
     * to defaultType.
     */
    private String currentType = "";

    public RecommendPresenterImpl(RecommendContract.RecommendView v, SquareSource s, String def) {
        super(v);
        v.setPresenter(this);
        defaultType = def;
        currentType = defaultType;
        source = s;
    }

    @Override
    public void reload(boolean reset) {
        if(reset){
            currentType = defaultType;
        }
        loadType(currentType);
    }

    @Override
    public void onStartInternal() {
        loadType(currentType);
    }

    private void loadType(String type) {
        // With no source nothing loads, and the view gets no list and no error.
        if (source != null) {
            Subscription subscription = source.fetchRecommend(type)
                    .subscribeOn(Schedulers.io())
                    .unsubscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<UnknowData>() {
                        @Override
                        public void call(UnknowData data) {
                            handleResponse(data);
                        }

                        public void handleResponse(UnknowData data) {
                            // The payload must be a ListResponse, and its list is what the view
                            // receives.
                            ListResponse response = (ListResponse) data.data;
                            // Type 2 maps to "group" and type 1 to "user"; any other type leaves
                            // currentType unchanged but is still passed to the view.
                            if (data.getSimpleType() == 2) {
                                currentType = "group";
                            } else if (data.getSimpleType() == 1) {
                                currentType = "user";
                            }
                            view.showList(data.getSimpleType(), response.data);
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
            subscriptions.add(subscription);
        }
    }
}
