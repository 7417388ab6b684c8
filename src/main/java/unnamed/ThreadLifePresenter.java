/*
 * Runs two server calls, getLife and addLife, off the main thread and delivers their results on
 * it. Both end in the private setLife, which stores the life, redraws the view and notifies the
 * listener. The loading and saving flags let only one request of each kind be in flight, and each
 * flag is cleared on success and in the error forwarder's onCode. The view may be null, so every
 * view call is guarded.
 */
package unnamed;

import com.netease.bluebox.api.ApiService;
import com.netease.bluebox.data.User;
import com.netease.bluebox.domain.model.ThreadLifeInfo;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Keeps the life of one thread: it shows the life on the life division, reloads it when the
 * countdown runs out, adds life when the user pays for it, and tells the listener (the thread
 * detail presenter) of each change.
 */
public class ThreadLifePresenter extends RxPresenter<ThreadLifeContract.ThreadLifeView>
        implements ThreadLifeContract.ThreadLifePresenter {
    private final int threadId;
    private final ThreadLifeContract.ThreadLifeListener listener;
    /**
     * The last life received. It is null until a load, a save or setLife brings a non-null value,
     * and a null never replaces it.
     */
    private ThreadLifeInfo life;
    private boolean loading = false;
    private boolean saving = false;

    public ThreadLifePresenter(ThreadLifeContract.ThreadLifeView view, int threadId,
                               ThreadLifeContract.ThreadLifeListener listener) {
        super(view);
        this.threadId = threadId;
        this.listener = listener;
        if (view != null) {
            view.setPresenter(this);
        }
    }

    public ThreadLifeInfo getLife() {
        return life;
    }

    @Override
    public void loadLife() {
        // A second call while a load is pending is ignored rather than starting a parallel
        // request.
        if (loading) return;
        loading = true;
        Subscription s = ApiService.getInstance().threadSource.getLife(threadId)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<ThreadLifeInfo>() {
                    @Override
                    public void call(ThreadLifeInfo info) {
                        loading = false;
                        setLife(info, true, false);
                    }
                }, new WeakErrorForwarder(6, view != null ? view.getErrorHandler() : null) {
                    @Override
                    public void onCode(int code) {
                        super.onCode(code);
                        // Reset after super.onCode, so a later loadLife can run again even when
                        // this request failed.
                        loading = false;
                    }
                });
        subscriptions.add(s);
    }

    /**
     * The adding effect plays only for a change that is neither the initial value nor a plain
     * reload, that is after saveLife.
     */
    @Override
    public void setLife(ThreadLifeInfo life, boolean notify, boolean init) {
        setLife(life, notify, init, false);
    }

    private void setLife(ThreadLifeInfo life, boolean notify, boolean init, boolean effect) {
        if (life == null) return;
        this.life = life;
        if (view != null) {
            // Only the private four-argument path can pass effect true, so the public setLife
            // never plays the effect, whatever init is.
            view.showLife(threadId, life, effect && !init);
        }
        if (notify && listener != null) {
            listener.onLifeChanged(life);
        }
    }

    /**
     * Spends one coin on the thread; the server answers with the new life. When the current user
     * is then among the first two of the top list, the view is told the rank.
     */
    @Override
    public void saveLife() {
        if (saving) return;
        saving = true;
        Subscription s = ApiService.getInstance().threadSource.addLife(threadId)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<ThreadLifeInfo>() {
                    @Override
                    public void call(ThreadLifeInfo info) {
                        saving = false;
                        setLife(info, true, false, true);
                        // Example: a topUserList of [X, me, Y] gives rank 1 (second place), which
                        // is under 2 and reaches the view; a rank of 2 or -1 does not.
                        int rank = rankOfCurrentUser(info);
                        if (rank >= 0 && rank < 2 && view != null) {
                            view.setLifeRank(rank);
                        }
                    }
                }, new WeakErrorForwarder(7, view != null ? view.getErrorHandler() : null) {
                    @Override
                    public void onCode(int code) {
                        super.onCode(code);
                        // Cleared on failure too, or no later saveLife would ever run.
                        saving = false;
                    }
                });
        subscriptions.add(s);
    }

    /**
     * Returns the current user's zero-based index in topUserList. It returns -1 when the user is
     * logged out, when the list is null, or when the user is not in it.
     */
    private int rankOfCurrentUser(ThreadLifeInfo info) {
        if (info == null || info.topUserList == null || !AccountManager.isLoggedIn()) {
            return -1;
        }
        for (int i = 0; i < info.topUserList.size(); i++) {
            User user = info.topUserList.get(i);
            if (user != null && AccountManager.isCurrentUserId(user.id)) {
                return i;
            }
        }
        return -1;
    }
}
