package unnamed;

import master.flame.danmaku.controller.IDanmakuView;

/**
 * Groups the presenter and view types for the comment screen.
 */
public interface CommentContract2 {
    interface Presenter extends BasePresenter {}
    interface ContractView extends BaseView<Presenter>, IDanmakuView {
    }
}
