/*
 * Declares the presenter and view contracts for the danmaku screen; the view is also a danmaku
 * view and exposes the player whose playback the comments follow.
 */
package unnamed;

import android.widget.MediaController;

import master.flame.danmaku.controller.IDanmakuView;

/**
 * Groups the presenter and view types for the comment screen.
 */
public interface DanmakuContract {
    interface Presenter extends BasePresenter {}
    interface ContractView extends BaseView<Presenter>, IDanmakuView {
        /**
         * The player the danmaku follow, or null when they are shown over something without one.
         */
        MediaController.MediaPlayerControl getPlayer();

        /**
         * Called when the view has drawn every danmaku it holds.
         */
        void onDanmakuFinished();
    }
}
