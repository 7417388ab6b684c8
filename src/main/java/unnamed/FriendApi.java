/*
 * Each method puts the uid into a Request under the key "uid" and returns the backend call's
 * Observable of the Response unchanged.
 */
package unnamed;

import com.netease.bluebox.api.ApiService;
import com.netease.bluebox.api.Request;
import com.netease.bluebox.api.Response;

import rx.Observable;

/**
 * Blocks and unblocks a user (by app user id) on the app's backend.
 */
public class FriendApi {

    public Observable<Response> block(int uid) {
        Request req = new Request();
        req.addProperties("uid", uid);
        return ApiService.getInstance().api.addBlock(req);
    }

    public Observable<Response> unblock(int uid) {
        Request req = new Request();
        req.addProperties("uid", uid);
        return ApiService.getInstance().api.removeBlock(req);
    }
}
