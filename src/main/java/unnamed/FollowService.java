/*
 * Declares follow and unfollow of a user by uid, each returning an observable API Response.
 */
package unnamed;

import com.netease.bluebox.api.Response;

import rx.Observable;

public interface FollowService {

    Observable<Response> follow(int uid);

    Observable<Response> unfollow(int uid);

}
