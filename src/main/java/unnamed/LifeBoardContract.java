package unnamed;

import com.netease.bluebox.data.User;

import java.util.List;

/**
 * The contract of the life board: the users who added life to a thread, the first of them on the
 * cover.
 */
public interface LifeBoardContract {
    interface ContractView extends BaseView<Presenter> {
        MessageCallback getMessageCallback();

        void showTopUser(User user);

        void showUsers(List<User> users);
    }

    interface Presenter extends BasePresenter {
    }
}
