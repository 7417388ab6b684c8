/*
 * Implements follow and unfollow by putting the uid into a new Request under the key uid. It
 * passes that request to the shared ApiService api's addFollow or removeFollow call and returns
 * that call's observable as is.
 */
package unnamed;

import com.netease.bluebox.api.ApiService;
import com.netease.bluebox.api.Request;
import com.netease.bluebox.api.Response;

import rx.Observable;

public class FollowServiceImpl implements FollowService {
    @Override
    public Observable<Response> follow(int uid) {
        Request request = new Request();
        request.addProperties("uid", uid);
        return ApiService.getInstance().api.addFollow(request);
    }

    @Override
    public Observable<Response> unfollow(int uid) {
        Request request = new Request();
        request.addProperties("uid", uid);
        return ApiService.getInstance().api.removeFollow(request);
    }
}
