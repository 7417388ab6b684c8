package unnamed;

import com.netease.bluebox.api.ApiService;
import com.netease.bluebox.data.User;
import com.netease.bluebox.domain.model.ThreadLifeInfo;

import java.util.List;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Loads the life of one thread on each start and shows its contributors on the life board, the
 * first one as the cover user.
 */
public class LifeBoardPresenter extends RxPresenter<LifeBoardContract.ContractView> implements LifeBoardContract.Presenter {
    private final int threadId;

    public LifeBoardPresenter(LifeBoardContract.ContractView view, int threadId) {
        super(view);
        this.threadId = threadId;
        if (view != null) {
            view.setPresenter(this);
        }
    }

    @Override
    public void onStartInternal() {
        super.onStartInternal();
        loadUsers();
    }

    private void loadUsers() {
        Subscription s = ApiService.getInstance().threadSource.getLife(threadId)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<ThreadLifeInfo>() {
                    @Override
                    public void call(ThreadLifeInfo life) {
                        if (view == null || life == null) return;
                        List<User> users = life.topUserList;
                        if (users != null && !users.isEmpty()) {
                            view.showTopUser(users.get(0));
                        }
                        view.showUsers(users);
                    }
                }, new WeakErrorForwarder(6, view != null ? view.getMessageCallback() : null));
        subscriptions.add(s);
    }
}
