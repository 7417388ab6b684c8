/*
 * Caches the bound roles and the current role, with every access synchronized on the instance so
 * loads and changes from different threads don't interleave. requestBindRoles fetches the list and
 * stores it through setBindRoles, which records the account and takes the first entry as current.
 * setBindRole and removeBindRole keep the cache in step after a switch or an unbind. Readers
 * compare the stored owner with the current user id, so after an account change they get an empty
 * list and null until the next load.
 */
package unnamed;

import com.netease.bluebox.api.ApiService;
import com.netease.bluebox.boxaccount.BindRoleInfo;
import com.netease.bluebox.score.bean.OverallGameScore;
import com.netease.ypw.android.business.data.dto.ResponseList;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.functions.Action1;

/**
 * The game roles the current account has bound, and which of them is the current role (the one
 * its scores are shown for), as last loaded from the server, which lists the current role first.
 * What was loaded for another account is not given out.
 */
public class RoleManager {

    private final List<BindRoleInfo> bindRoles = new ArrayList<>();
    private BindRoleInfo bindRole;
    /**
     * The account the cache was filled for; it is -1 until the first setBindRoles.
     */
    private int ownerId = -1;

    public synchronized List<BindRoleInfo> getBindRoles() {
        if (ownerId != AccountManager.getCurrentUserId()) {
            return new ArrayList<>();
        }
        // Returns a copy, so callers can't change the cache and don't see its later changes.
        return new ArrayList<>(bindRoles);
    }

    /**
     * @return the current role, or null when none is bound
     */
    public synchronized BindRoleInfo getBindRoleInfo() {
        return ownerId == AccountManager.getCurrentUserId() ? bindRole : null;
    }

    /**
     * Whether this role is the current role.
     */
    public boolean isBound(BindRoleInfo role) {
        BindRoleInfo current = getBindRoleInfo();
        // Null on either side means not current; otherwise BindRoleInfo.isSameRole decides, so a
        // different instance of the same role still matches.
        return role != null && current != null && BindRoleInfo.isSameRole(role, current);
    }

    /**
     * Loads the bound roles, the current one first, and keeps them.
     */
    public Observable<ResponseList<BindRoleInfo>> requestBindRoles() {
        return ApiService.getInstance().api.getBindRoles()
                .doOnNext(new Action1<ResponseList<BindRoleInfo>>() {
                    @Override
                    public void call(ResponseList<BindRoleInfo> list) {
                        // doOnNext stores the list before downstream subscribers receive the
                        // response, so the cache is already updated when they handle it.
                        setBindRoles(list.data);
                    }
                });
    }

    /**
     * The bound roles as the server lists them; the first one is the current role.
     */
    synchronized void setBindRoles(List<BindRoleInfo> roles) {
        // The owner is stamped when the list is stored, using whichever account is current at that
        // moment.
        ownerId = AccountManager.getCurrentUserId();
        bindRoles.clear();
        if (roles != null) {
            bindRoles.addAll(roles);
        }
        // Example: the server returns [A, B, C], so A becomes current; a null or empty list leaves
        // no current role.
        bindRole = bindRoles.isEmpty() ? null : bindRoles.get(0);
    }

    /**
     * Moves the matching entry to the front so the list stays current-first; if nothing matches,
     * the order is unchanged but the role still becomes current.
     */
    synchronized void setBindRole(BindRoleInfo role) {
        for (int i = 0; i < bindRoles.size(); i++) {
            if (BindRoleInfo.isSameRole(bindRoles.get(i), role)) {
                // remove(i) returns the entry, which is reinserted at index 0. Example: [A, B, C]
                // with B gives [B, A, C].
                bindRoles.add(0, bindRoles.remove(i));
                break;
            }
        }
        bindRole = role;
    }

    synchronized void removeBindRole(BindRoleInfo role) {
        for (int i = 0; i < bindRoles.size(); i++) {
            if (BindRoleInfo.isSameRole(bindRoles.get(i), role)) {
                bindRoles.remove(i);
                break;
            }
        }
        // The current role is replaced only when the removed role was current. Example: with A
        // current in [A, B], unbinding A leaves [B] with B current.
        if (bindRole != null && BindRoleInfo.isSameRole(bindRole, role)) {
            bindRole = bindRoles.isEmpty() ? null : bindRoles.get(0);
        }
    }

    /**
     * The overall score of the current role; null when no role is bound.
     */
    public Observable<OverallGameScore> loadOverallScore() {
        BindRoleInfo role = getBindRoleInfo();
        if (role == null) {
            // Emits a single null value rather than an error, so subscribers must accept a null
            // score.
            return Observable.just(null);
        }
        return ApiService.getInstance().api.getRoleOverallScore(role.roleId, role.sid);
    }
}
