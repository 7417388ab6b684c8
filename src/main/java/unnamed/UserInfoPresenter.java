/*
 * load starts two independent requests, one for the user and one for the album, each delivering on
 * the main thread to the UserDetailPresenter, which draws them. reportUser sends one request, and
 * its outcome becomes a toast there. All subscriptions go into one CompositeSubscription that
 * release clears.
 */
package unnamed;

import com.netease.bluebox.api.ListResponse;
import com.netease.bluebox.api.Response;
import com.netease.bluebox.data.ImageFile;
import com.netease.bluebox.data.User;
import com.netease.bluebox.data.source.UserDataSource;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.subscriptions.CompositeSubscription;

/**
 * Loads a user and their album from the data source into the detail presenter, and reports the
 * user. The last user loaded is kept.
 */
public class UserInfoPresenter {

    private final UserDetailPresenter view;
    private final UserDataSource source;
    private final CompositeSubscription subscriptions = new CompositeSubscription();
    /**
     * Not final: updateUid changes it, and the next load, refresh or report uses the new value.
     */
    private int uid;
    private User user;

    public UserInfoPresenter(UserDetailPresenter view, int uid, UserDataSource source) {
        this.view = view;
        this.uid = uid;
        this.source = source;
    }

    public User getUser() {
        return user;
    }

    public void load() {
        // There is no subscribeOn here, so the work runs on whatever thread the data source
        // chooses; only the results are moved to the main thread.
        subscriptions.add(source.getUser(uid)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<User>() {
                    @Override
                    public void call(User loaded) {
                        user = loaded;
                        view.showUser(loaded);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // The user and album errors are reported separately, so if both requests
                        // fail, two errors are shown.
                        view.showError(throwable);
                    }
                }));
        subscriptions.add(source.getAlbum(uid)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<ListResponse<ImageFile>>() {
                    @Override
                    public void call(ListResponse<ImageFile> album) {
                        view.showAlbum(album.data);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        view.showError(throwable);
                    }
                }));
    }

    public void refresh() {
        load();
    }

    /**
     * Shows another user (the account changed) from now on.
     */
    public void updateUid(int uid) {
        // The user field keeps the previous user until the new one arrives.
        this.uid = uid;
        load();
    }

    public void reportUser(String reason) {
        subscriptions.add(source.reportUser(uid, reason)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Response>() {
                    @Override
                    public void call(Response response) {
                        // Any Response counts as success; only an error from the request reports a
                        // failure.
                        view.showReported(true);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        view.showReported(false);
                    }
                }));
    }

    public void release() {
        // clear rather than unsubscribe keeps the composite usable, so load can be called again
        // afterwards.
        subscriptions.clear();
    }
}
