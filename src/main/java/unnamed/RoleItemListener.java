/*
 * Callbacks a bound-role card raises when tapped: onBind to make its role current, onUnbind to
 * remove it.
 */
package unnamed;

import android.view.View;

import com.netease.bluebox.boxaccount.BindRoleInfo;

/**
 * Actions on one card of the bound roles list.
 */
public interface RoleItemListener {

    interface Listener {
        /**
         * Make this role the current role.
         */
        void onBind(View v, BindRoleInfo role);

        void onUnbind(View v, BindRoleInfo role);
    }
}
