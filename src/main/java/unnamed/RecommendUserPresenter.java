/*
 * Holds the recommended users and applies follow and unfollow changes right away. It flips the
 * cached user's isFollow flag and tells the view to redraw that row, then sends the request on the
 * io scheduler. Lookups by id search only the list given to setUsers, so that call must come
 * first. No observeOn is applied, so the result and error callbacks run on the thread where the
 * request emits, and a failure is passed on to view.showError.
 */
package unnamed;

import com.netease.bluebox.api.Response;
import com.netease.bluebox.data.User;

import java.util.List;

import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * 关注推荐用户
 */

public class RecommendUserPresenter extends RxPresenter<UserRecommendContract.ContractView> implements UserRecommendContract.Presenter {

    /**
     * Used only for the follow and unfollow requests.
     */
    FollowService repository;
    List<User> users;

    public RecommendUserPresenter(UserRecommendContract.ContractView view, FollowService repository) {
        super(view);
        view.setPresenter(this);
        this.repository = repository;
    }

    @Override
    public void onStartInternal() {
    }

    @Override
    public void followUser(final int userId) {
        // findUser returns the very object held in the shared list, so changing its flag changes
        // the item the adapter displays.
        final User user = findUser(userId);
        if (user == null) {
            return;
        }
        // The flag is set before the request, so the redrawn button shows the new state at once.
        user.isFollow = true;
        view.updateUser(user);
        repository.follow(userId).subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .subscribe(new Action1<Response>() {
                    @Override
                    public void call(Response status) {
                        handleResponse(status);
                    }

                    public void handleResponse(Response status) {

                    }

                }, new Action1<Throwable>() {
                    // Request failures are reported through the view.
                    public void call(Throwable error) {
                        handleError(error);
                    }

                    public void handleError(Throwable error) {
                        view.showError(error);
                    }

                });
    }

    @Override
    public void unfollowUser(final int userId) {
        final User user = findUser(userId);
        if (user == null) {
            return;
        }
        // Mirrors followUser: the flag is cleared and the row redrawn before the unfollow request
        // is sent.
        user.isFollow = false;
        view.updateUser(user);
        repository.unfollow(userId).subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .subscribe(new Action1<Response>() {
                    @Override
                    public void call(Response status) {
                        handleResponse(status);
                    }

                    public void handleResponse(Response status) {

                    }

                }, new Action1<Throwable>() {
                    public void call(Throwable error) {
                        handleError(error);
                    }

                    public void handleError(Throwable error) {
                        view.showError(error);
                    }

                });
    }

    @Override
    public void setUsers(List<User> users) {
        this.users = users;
        // The same list reference goes to the view, so presenter and adapter share the same User
        // objects.
        view.showUsers(users);
    }

    /**
     * Linear scan by id, where the first match wins. It returns null when there is no list or no
     * match, which turns follow and unfollow into no-ops.
     */
    private User findUser(int id) {
        if (users != null) {
            for (User item : users) {
                if (id == item.id) {
                    return item;
                }
            }
        }
        return null;
    }
}
