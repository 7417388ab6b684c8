/*
 * Pairs a recommended-users view, which shows users, errors and single-user redraws, with a
 * presenter that holds the user list and follows or unfollows users by id.
 */
package unnamed;

import com.netease.bluebox.data.User;

import java.util.List;

/**
 * 用户推荐接口
 */

public interface UserRecommendContract {

    interface ContractView extends BaseView<Presenter> {

        void showUsers(List<User> users);

        void showError(Throwable e);

        void updateUser(User user);
    }

    interface Presenter extends BasePresenter {

        public void followUser(int id);

        public void unfollowUser(int id);

        void setUsers(List<User> users);
    }
}
