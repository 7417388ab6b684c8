/*
 * Pairs a team-list view, which appends pages, shows a full list and flags the end, with a
 * presenter that loads pages.
 */
package unnamed;

import java.util.List;

public interface TeamListContract {
    interface TeamListView extends BaseView<TeamListPresenter> {
        MessageCallback getErrorHandler();
        void appendTeams(List<ForumInfo> teams, boolean refresh, boolean noMore);
        void showTeams(List<ForumInfo> teams);
        void setNoMore(boolean noMore);
    }

    interface TeamListPresenter extends BasePresenter {
        void loadTeams(boolean refresh);
    }
}
