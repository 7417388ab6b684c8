/*
 * Wraps the role calls of the API service and keeps the account's RoleManager cache in step with
 * the server. The list comes straight from RoleManager.requestBindRoles. switchRole and unbindRole
 * each build a request from the role's id and sid, and on retCode 0 update the cache before the
 * response reaches the subscriber.
 */
package unnamed;

import com.netease.bluebox.api.ApiService;
import com.netease.bluebox.api.Request;
import com.netease.bluebox.api.Response;
import com.netease.bluebox.boxaccount.BindRoleInfo;
import com.netease.ypw.android.business.data.dto.ResponseList;

import rx.Observable;
import rx.functions.Action1;

/**
 * Server side of the bound game roles: lists them, makes one the current role, unbinds one. Each
 * answer is kept in the account's RoleManager.
 */
public class RoleManagerModel {

    /**
     * The bound roles, the current one first.
     */
    public Observable<ResponseList<BindRoleInfo>> requestBindRoles() {
        return AccountLoginManager.getInstance().getRoleManager().requestBindRoles();
    }

    /**
     * Makes the role the current role; retCode 0 is done.
     */
    public Observable<Response> switchRole(final BindRoleInfo role) {
        return ApiService.getInstance().api.switchGameRole(createRequest(role))
                .doOnNext(new Action1<Response>() {
                    @Override
                    public void call(Response response) {
                        // Only a zero retCode changes the cache; a refused switch keeps the old
                        // current role, and the response still goes on to the subscriber.
                        if (response.retCode == 0) {
                            AccountLoginManager.getInstance().getRoleManager().setBindRole(role);
                        }
                    }
                });
    }

    /**
     * Unbinds the role; retCode 0 is done.
     */
    public Observable<Response> unbindRole(final BindRoleInfo role) {
        return ApiService.getInstance().api.unbindGameRole(createRequest(role))
                .doOnNext(new Action1<Response>() {
                    @Override
                    public void call(Response response) {
                        // A refused unbind leaves the role in the cache; the subscriber still
                        // receives the response and decides what to show.
                        if (response.retCode == 0) {
                            AccountLoginManager.getInstance().getRoleManager().removeBindRole(role);
                        }
                    }
                });
    }

    /**
     * Both changing calls send the same two properties, role_id and sid, taken from the role.
     */
    private static Request createRequest(BindRoleInfo role) {
        Request request = new Request();
        request.addProperties("role_id", role.roleId);
        request.addProperties("sid", role.sid);
        return request;
    }
}
