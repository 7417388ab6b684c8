/*
 * Pairs a team index screen's view, which shows team info, membership settings, feeds, loading
 * state and per-position feed inserts and updates, with a presenter that refreshes, pages, quits
 * the team and posts feeds.
 */
package unnamed;

import java.util.List;

public interface TeamIndexContract {

    interface ContractView extends BaseView<Presenter> {

        void showFeeds(List<FeedItem> items);

        void showError(int postId, Throwable e);

        void setChangeEnabled(boolean enabled);

        void showTeamInfo(ForumInfo team);

        void showTeamSetting(MemberRights setting);

        void onFeedAdded(int position, FeedItem feed);

        void onFeedUpdated(int position, FeedItem feed);

        void showLoading();

        void hideLoading();
    }

    interface Presenter extends BasePresenter {

        void refresh();

        void loadMore();

        void refreshFeeds();

        void quitTeam();

        void postFeed(String content);
    }
}
