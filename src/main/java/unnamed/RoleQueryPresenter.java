/*
 * Connects the role search source and the bind API to RoleQueryModel. The constructor registers
 * bindRole as the model's tap action, so row taps call back here; subscribe runs the search. Each
 * call runs on an io thread, delivers on the main thread and is held in one CompositeSubscription
 * that unsubscribe clears. A bind answer without a role id gets the tapped role's id and sid
 * before it goes to the model, and failures of either call go to the model's error reporter.
 */
package unnamed;

import com.netease.bluebox.api.ApiService;
import com.netease.bluebox.api.Request;
import com.netease.ypw.android.business.data.dto.ResponseList;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * Drives the bind screen: searches the roles when subscribed, and binds a tapped role, handing
 * the server's answer to the model. Subscriptions end with unsubscribe.
 */
public class RoleQueryPresenter {

    private final RoleQueryModel model;
    private final RoleSearchSource source;
    private final CompositeSubscription subscriptions = new CompositeSubscription();

    public RoleQueryPresenter(RoleQueryModel model, RoleSearchSource source) {
        this.model = model;
        this.source = source;
        // Registered in the constructor, before any search result can be shown, so every row tap
        // reaches bindRole.
        model.setBindAction(new Action1<GameRole>() {
            @Override
            public void call(GameRole role) {
                bindRole(role);
            }
        });
    }

    public void subscribe() {
        subscriptions.add(source.load()
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<ResponseList<GameRole>>() {
                    @Override
                    public void call(ResponseList<GameRole> list) {
                        model.setRoles(list.data);
                    }
                }, showError()));
    }

    public void unsubscribe() {
        subscriptions.clear();
    }

    public void bindRole(final GameRole role) {
        // Sends the same role_id and sid properties as the other role requests.
        Request request = new Request();
        request.addProperties("role_id", role.roleId);
        request.addProperties("sid", role.sid);
        subscriptions.add(ApiService.getInstance().api.bindGameRole(request)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<BindRoleResult>() {
                    @Override
                    public void call(BindRoleResult result) {
                        // The certify page needs the role even when the answer doesn't name it.
                        if (result != null && result.roleId == null) {
                            // sid is copied together with roleId only when roleId is missing; a
                            // result that names its role keeps its own sid.
                            result.roleId = role.roleId;
                            result.sid = role.sid;
                        }
                        model.showResult(result);
                    }
                }, showError()));
    }

    /**
     * Creates a new Action1 on each call; both subscriptions report to the same model.
     */
    private Action1<Throwable> showError() {
        return new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                model.showError(throwable);
            }
        };
    }
}
