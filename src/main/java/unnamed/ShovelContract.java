/*
 * The presenter starts a shovel and receives either an event choice or a picked post. The view
 * answers with dig options, an event, the event's result, an empty outcome, errors, or a thread to
 * open.
 */
package unnamed;

import java.util.List;

public interface ShovelContract {
    interface ShovelView extends BaseView<ShovelPresenter> {
        void showDigOptions(List<ThreadItem> digs);

        /**
         * 显示挖矿异常
         */
        void showError(Throwable e);

        /**
         * 显示动态事件
         */
        void showEvent(EventQuestion event);

        /**
         * 显示事件后台结果
         */
        void showEventResult(ActivityInfo info);

        /**
         * 提交事件选项失败
         */
        void showRequestError(Throwable e);

        void showEmpty();

        /**
         * 打开帖子详情
         */
        void openThread(int id);
    }

    interface ShovelPresenter extends BasePresenter {
        /**
         * 开始一次挖矿
         */
        void shovel();

        /**
         * 选择动态事件选项
         */
        void chooseOption(EventQuestion event, EventQuestion.QuestionChoice option);

        /**
         * 选择挖到的帖子, 为 null 时表示取消
         */
        void digPost(ThreadItem post);
    }
}
