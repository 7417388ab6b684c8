package unnamed;

import com.netease.bluebox.api.ApiService;
import com.netease.bluebox.api.ListResponse;

import rx.Observable;

/**
 * Passes limit, offset and the types filter straight to the promotions endpoint, returning its
 * observable unchanged.
 */
public class PromotionModel {
    public Observable<ListResponse<PromotionInfo>> fetchPromotions(int limit, int offset, String types) {
        return ApiService.getInstance().api.getPromotions(limit, offset, types);
    }
}
