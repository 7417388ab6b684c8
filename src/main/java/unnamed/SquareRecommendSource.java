/*
 * Gets square recommendations of the given type from the shared ApiService instance as an
 * Observable.
 */
package unnamed;

import com.netease.bluebox.api.ApiService;
import com.netease.bluebox.data.UnknowData;

import rx.Observable;

public class SquareRecommendSource implements SquareSource {

    @Override
    public Observable<UnknowData> fetchRecommend(String type) {
        return ApiService.getInstance().api.getSquareRecommend(type);
    }
}
