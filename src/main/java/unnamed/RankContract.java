/*
 * Pairs the rank board view, which takes a PromotionPresenter, with a Presenter interface that
 * declares no methods; showRank receives the board type, the user's own entry and the list.
 */
package unnamed;

import com.netease.bluebox.data.UserRank;

import java.util.List;

/**
 * The rank board's view: shows the user's own rank and the board; load errors go to its
 * ErrorReporter.
 */
public interface RankContract {
    interface View {
        void setPresenter(PromotionPresenter presenter);

        ErrorReporter getRankContext();

        void showRank(int type, UserRank selfRank, List<UserRank> rankList);
    }

    interface Presenter {
    }
}
