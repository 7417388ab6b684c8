/*
 * Holds the team configs shown by the adapter and submits join requests. loadThreads finds the
 * config by group id and sends the apply request on the io scheduler, then handles the result on
 * the main thread. It sets memberType to 0 when retCode is 0, or to -1 otherwise, and asks the
 * view to redraw that one item. Each subscription goes into the inherited subscriptions
 * collection.
 */
package unnamed;

import com.netease.bluebox.api.Response;

import java.util.List;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class TeamListPresenter extends RxPresenter<ThreadListContract.ThreadListView> implements ThreadListContract.ThreadListPresenter {

    private TeamRepository repository;
    private List<GroupConfig> teams;

    public TeamListPresenter(ThreadListContract.ThreadListView view, TeamRepository repository) {
        super(view);
        view.setPresenter(this);
        this.repository = repository;
    }

    @Override
    public void loadThreads(int groupId, String applyInfo) {
        final GroupConfig item = findTeam(groupId);
        // An unknown group id, or refreshThreads not yet called, sends no request.
        if (item == null) {
            return;
        }
        Subscription subscription = repository.applyToTeam(groupId, applyInfo).subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Response>() {
                    @Override
                    public void call(Response response) {
                        handleResponse(response);
                    }

                    public void handleResponse(Response response) {
                        // For example, retCode 0 gives memberType 0, which the join button shows
                        // as joined; any other code gives -1, shown as pending.
                        if (response.retCode == 0) {
                            // findTeam checks group but not setting; the callers only reach this
                            // point with a non-null setting.
                            item.setting.memberType = 0;
                        } else {
                            item.setting.memberType = -1;
                        }
                        view.showThread(item);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        handleError(throwable);
                    }

                    public void handleError(Throwable throwable) {
                        // 0 is passed as the postId.
                        view.showError(0, throwable);
                    }
                });
        this.subscriptions.add(subscription);
    }

    @Override
    public void refreshThreads(List<GroupConfig> teams) {
        this.teams = teams;
        view.showThreads(teams);
    }

    /**
     * Linear scan where the first match wins. Null entries and entries without a group are
     * skipped.
     */
    private GroupConfig findTeam(int groupId) {
        if (teams != null) {
            for (GroupConfig item : teams) {
                if (item != null && item.group != null && groupId == item.group.id) {
                    return item;
                }
            }
        }
        return null;
    }
}
