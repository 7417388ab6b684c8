/*
 * Connects RoleManagerModel to RoleListModel. Every server call runs on an io thread and delivers
 * on the Android main thread, and each subscription joins one CompositeSubscription. After a
 * switch or an unbind, whether accepted or refused, the list is reloaded from the server; a
 * refused answer first reports its code and message. unsubscribe clears the composite, cancelling
 * calls in flight while leaving it usable for a later subscribe.
 */
package unnamed;

import com.netease.bluebox.api.Response;
import com.netease.bluebox.boxaccount.BindRoleInfo;
import com.netease.ypw.android.business.data.dto.ResponseList;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * Drives the role manager screen: loads the bound roles into the list, makes a role the current
 * one and unbinds roles, reloading the list after each change. Subscriptions end with
 * unsubscribe.
 */
public class RoleManagerPresenter {

    private final RoleListModel view;
    private final RoleManagerModel source;
    private final CompositeSubscription subscriptions = new CompositeSubscription();

    public RoleManagerPresenter(RoleListModel view, RoleManagerModel source) {
        this.view = view;
        this.source = source;
    }

    public void subscribe() {
        loadData();
    }

    public void unsubscribe() {
        subscriptions.clear();
    }

    public void loadData() {
        subscriptions.add(onMain(source.requestBindRoles())
                .subscribe(new Action1<ResponseList<BindRoleInfo>>() {
                    @Override
                    public void call(ResponseList<BindRoleInfo> list) {
                        // list.data may be null; setRoles treats that as an empty list.
                        view.setRoles(list.data);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        view.showError(throwable);
                    }
                }));
    }

    public void bindRole(BindRoleInfo role) {
        subscriptions.add(onMain(source.switchRole(role)).subscribe(changeDone(), changeFailed()));
    }

    public void unbindRole(BindRoleInfo role) {
        subscriptions.add(onMain(source.unbindRole(role)).subscribe(changeDone(), changeFailed()));
    }

    private Action1<Response> changeDone() {
        return new Action1<Response>() {
            @Override
            public void call(Response response) {
                // A non-zero retCode is a refusal from the server, not a transport error, so it is
                // reported through showRefused and not through showError.
                if (response.retCode != 0) {
                    view.showRefused(response.retCode, response.mMessage);
                }
                // Reloads after either outcome because the cards follow the server's list. A
                // transport error goes to changeFailed instead and does not reload.
                loadData();
            }
        };
    }

    private Action1<Throwable> changeFailed() {
        return new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                view.showError(throwable);
            }
        };
    }

    /**
     * unsubscribeOn io keeps the cancellation of a network call off the main thread.
     */
    private static <T> Observable<T> onMain(Observable<T> observable) {
        return observable.subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }
}
