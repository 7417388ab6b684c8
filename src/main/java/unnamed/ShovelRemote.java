/*
 * fetchShovel returns the API's shovel call unchanged. submitChoice puts the event id and choice
 * id under the keys eid and choice in a Request and sends it.
 */
package unnamed;

import com.netease.bluebox.api.ApiService;
import com.netease.bluebox.api.Request;

import rx.Observable;

/**
 * 远端铲一把数据源
 */
public class ShovelRemote {
    public Observable<FeedPayload> fetchShovel() {
        return ApiService.getInstance().api.shovel();
    }

    public Observable<ActivityInfo> submitChoice(int eventId, int choiceId) {
        Request request = new Request();
        request.addProperties("eid", eventId);
        request.addProperties("choice", choiceId);
        return ApiService.getInstance().api.submitEventChoice(request);
    }
}
