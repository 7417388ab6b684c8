/*
 * Wraps one search hit. The constructor copies the user's id, so it needs a non-null user, and
 * mainRole stays null until it is set.
 */
package unnamed;

import com.netease.bluebox.boxaccount.BindRoleInfo;
import com.netease.bluebox.data.User;

/**
 * One row of the box user search: the user and, once looked up, the user's main game role.
 */
public class UserSearchItem {
    public User user;
    public int userId;
    public BindRoleInfo mainRole;

    public UserSearchItem(User user) {
        this.user = user;
        this.userId = user.id;
    }
}
