/*
 * A source of square recommendations, given as an Observable for a category string.
 */
package unnamed;

import com.netease.bluebox.data.UnknowData;

import rx.Observable;

public interface SquareSource {
    Observable<UnknowData> fetchRecommend(String type);
}
