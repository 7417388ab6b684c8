/*
 * Defines both sides of the comment list screen. The actions interface lets a presenter load,
 * like, delete, report and reply to comments. The view interface receives the results, and the
 * listener reports loading and removal events. CommentRemotePresenter implements the actions and
 * CommentListPresenter implements the view, and the view receives its actions target through
 * setPresenter.
 */
package unnamed;

import com.netease.bluebox.domain.model.CommentInfo;

import java.util.List;

/**
 * 评论列表页契约
 */

public interface CommentContract {

	interface CommentActions extends BasePresenter {

		/**
		 * 加载全部评论
		 * 
		 * @param invalidate
		 */
		void refresh(boolean invalidate);

		/**
		 * 加载分页评论
		 * @param sortMode
		 * @param reset
		 */
		void loadPage(int sortMode, boolean reset);

		/**
		 * 加载指定评论
		 * 
		 * @param commentId
		 */
		void loadComment(int commentId);

		/**
		 * 点赞该评论
		 * 
		 * @param targetId
		 */
		void likeComment(int targetId);

		/**
		 * 删除指定评论
		 * 
		 * @param commentId
		 */
		void deleteComment(int commentId);

		/**
		 * 举报指定评论
		 * 
		 * @param commentId
		 */
		void reportComment(int commentId);

		/**
		 * 评论页点击回复
		 * 
		 * @param tabType
		 */
		void submitReply(String tabType);
	}

	interface CommentView extends BaseView<CommentActions> {

		void updateComment(CommentInfo commentInfo);

		void refreshItem(int id);

		void setExtra(GroupInfo extraInfo);

		void setComments(List<CommentInfo> commentInfoList);

		/**
		 * When invalidate is true, all earlier merged comments are dropped before these are added;
		 * total is the server's overall count, not the size of this page.
		 */
		void loadComments(List<CommentInfo> commentInfoList, boolean invalidate, int total);

		void removeComment(int commentId);

		void showReportSuccess(int commentId);

		void openReplyEditor(int replyId, String threadKey, String content);

		/**
		 * The remote presenter passes its paging-finished flag here after each page request,
		 * whether it succeeds or fails.
		 */
		void setLoadingState(boolean loading);

		MessageCallback getSource();

	}

	interface LoadingListener {

		void onLoadingChanged(boolean loading);

		void onCommentRemoved();
	}

}
