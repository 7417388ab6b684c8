package unnamed;

import com.netease.bluebox.api.ApiService;
import com.netease.bluebox.api.ListResponse;
import com.netease.bluebox.domain.model.CommentInfo;

import java.util.ArrayList;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import unnamed.CommentContract.CommentActions;
import unnamed.CommentContract.CommentView;

/**
 * Loads and changes the comments of one target and tab type through ApiService. Each request runs
 * on the io scheduler and delivers its result to the view on the main thread. Starting the
 * presenter asks for the thread extra, the hot comments and the first page of all comments.
 * nextOffset and finished hold the paging state. One busy flag per action drops a repeated request
 * until the running one succeeds or fails. Comment content is cleaned with a paragraph whitelist
 * before the view sees it.
 */
public class CommentRemotePresenter extends RxPresenter<CommentView> implements CommentActions {

	private int targetId = 0;
	private String tabType = "";

	/**
	 * 0 asks for the first page, and a response that arrives at offset 0 makes the view replace
	 * its list; it becomes -1 once the server reports the end.
	 */
	private int nextOffset = 0;

	private boolean finished = false;

	/**
	 * Kept across refreshes, so refresh reuses the last sort mode given to loadPage.
	 */
	private int sortMode = 1;

	private boolean loadingComment = false;
	private boolean liking = false;
	private boolean deleting = false;
	private boolean reporting = false;

	public CommentRemotePresenter(CommentView commentView, int targetId, String tabType) {
		super(commentView);
		commentView.setPresenter(this);
		this.targetId = targetId;
		this.tabType = tabType;
	}

	@Override
	public void onStartInternal() {
		super.onStartInternal();
		fetchThreadExtra();
		fetchHotComments();
		refresh(true);
	}

	/**
	 * 请求额外的贴子信息(仅tabType为thread时)
	 */
	public void fetchThreadExtra() {
		// Only the "thread" tab type has extra info, and on error null is passed so the view still
		// rebuilds its rows.
		if (tabType.equals("thread")) {
			ApiService.getInstance().commentSource.getCommentExtra(null, targetId).subscribeOn(Schedulers.io()).unsubscribeOn(Schedulers.io())
					.observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<GroupInfo>() {
				@Override
				public void call(GroupInfo groupInfo) {
					onSuccess(groupInfo);
				}

				public void onSuccess(GroupInfo extra) {
					view.setExtra(extra);
				}
			}, new Action1<Throwable>() {
				@Override
				public void call(Throwable throwable) {
					onError(throwable);
				}

				public void onError(Throwable throwable) {
					view.setExtra((GroupInfo) null);
				}
			});
		}
	}

	/**
	 * 首次加载、刷新重置加载热评
	 */
	public void fetchHotComments() {
		ApiService.getInstance().commentSource.getHotComments(CommentUtils.toPluralType(tabType), targetId).subscribeOn(Schedulers.io())
				.unsubscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<ListResponse<CommentInfo>>() {
			@Override
			public void call(ListResponse<CommentInfo> commentInfoListResponse) {
				onSuccess(commentInfoListResponse);
			}

			public void onSuccess(ListResponse<CommentInfo> response) {
				for (CommentInfo comment : response.data) {
					comment.setContent(RichTextUtils.cleanHtml(comment.getContent(), RichTextUtils.createParagraphWhitelist(), true));
				}
				view.setComments(response.data);
			}
		}, new Action1<Throwable>() {
			@Override
			public void call(Throwable throwable) {
				onError(throwable);
			}

			// An error gives the view an empty list, which hides the hot section.
			public void onError(Throwable throwable) {
				view.setComments(new ArrayList<CommentInfo>());
			}
		});
	}

	/**
	 * 加载全部评论
	 * 
	 * @param invalidate
	 */
	@Override
	public void refresh(boolean invalidate) {
		this.loadPage(this.sortMode, invalidate);
	}

	/**
	 * 加载分页评论
	 * 
	 * @param sortMode
	 * @param isRefresh
	 */
	@Override
	public void loadPage(int sortMode, final boolean isRefresh) {

		if (this.sortMode != sortMode) {
			this.sortMode = sortMode;
		}

		// A refresh restarts at offset 0; otherwise the offset saved from the last response is
		// used, with ten comments per page.
		if (isRefresh) {
			this.nextOffset = 0;
		}

		ApiService.getInstance().commentSource.getComments(CommentUtils.toPluralType(tabType), targetId, nextOffset, 10, this.sortMode)
				.subscribeOn(Schedulers.io()).unsubscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<ListResponse<CommentInfo>>() {
					@Override
					public void call(ListResponse<CommentInfo> listResponse) {
						onSuccess(listResponse);
					}

					public void onSuccess(ListResponse<CommentInfo> listResponse) {
						finished = listResponse.isFinish();
						for (CommentInfo comment : listResponse.data) {
							comment.setContent(RichTextUtils.cleanHtml(comment.getContent(), RichTextUtils.createParagraphWhitelist(), true));
						}
						// The replace flag is read from nextOffset when the response arrives,
						// before nextOffset is advanced below.
						view.loadComments(listResponse.data, nextOffset == 0 ? true : false, listResponse.getTotal());
						if (finished) {
							nextOffset = -1;
						} else {
							// If a response is not finished and has no next offset, nextOffset
							// stays the same and the next call asks for the same page again; the
							// view's id map absorbs the duplicates.
							if (listResponse.meta != null && listResponse.meta.next != null) {
								nextOffset = listResponse.meta.next.offset;
							}
						}
						view.setLoadingState(finished);
					}
				}, new WeakErrorForwarder(101, view != null ? view.getSource() : null) {
					@Override
					public void onCode(int code) {
						super.onCode(code);
						// The error path reports the same flag, so the view hears back after every
						// page request.
						view.setLoadingState(finished);
					}
				});
	}

	/**
	 * 加载某个评论下的全部回复评论
	 * 
	 * @param commentId
	 */
	@Override
	public void loadComment(int commentId) {

		// Only one single-comment load runs at a time; the flag is cleared on success or on error.
		if (this.loadingComment) {
			return;
		}

		this.loadingComment = true;
		// retry(2) resubscribes up to twice after an error, so there are up to three attempts
		// before the error handler runs.
		Subscription subscription = ApiService.getInstance().commentSource.getComment(commentId).subscribeOn(Schedulers.io()).unsubscribeOn(Schedulers.io())
				.retry(2).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<CommentInfo>() {
					@Override
					public void call(CommentInfo commentInfo) {
						onSuccess(commentInfo);
					}

					public void onSuccess(CommentInfo commentInfo) {
						commentInfo.setContent(RichTextUtils.cleanHtml(commentInfo.getContent(), RichTextUtils.createParagraphWhitelist(), true));
						view.updateComment(commentInfo);
						loadingComment = false;
					}
				}, new WeakErrorForwarder(107, view != null ? view.getSource() : null) {

					@Override
					public void onCode(int code) {
						super.onCode(code);
						loadingComment = false;
					}

				});

		this.subscriptions.add(subscription);

	}

	/**
	 * 点赞评论
	 * 
	 * @param targetId
	 */
	@Override
	public void likeComment(final int targetId) {

		if (this.liking) {
			return;
		}

		this.liking = true;

		// The view marks the item liked at once, before the server answers; the response only
		// clears the busy flag.
		view.refreshItem(targetId);

		Subscription subscription = ApiService.getInstance().commentSource.commentAddLike(targetId).subscribeOn(Schedulers.io()).unsubscribeOn(Schedulers.io())
				.retry(2).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<CommentInfo>() {
					@Override
					public void call(CommentInfo commentInfo) {
						onSuccess(commentInfo);
					}

					public void onSuccess(CommentInfo commentInfo) {
						liking = false;
					}
				}, new WeakErrorForwarder(103, view != null ? view.getSource() : null) {

					@Override
					public void onCode(int code) {
						super.onCode(code);
						liking = false;
					}
				});

		this.subscriptions.add(subscription);
	}

	/**
	 * 删除评论
	 * 
	 * @param targetId
	 */
	@Override
	public void deleteComment(final int targetId) {

		if (this.deleting) {
			return;
		}

		this.deleting = true;
		Subscription subscription = ApiService.getInstance().commentSource.commentDelete(targetId).subscribeOn(Schedulers.io()).unsubscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<CommentInfo>() {
					@Override
					public void call(CommentInfo commentInfo) {
						onSuccess(commentInfo);
					}

					public void onSuccess(CommentInfo commentInfo) {
						// Removes the id returned by the server, not the argument.
						view.removeComment(commentInfo.id);
						deleting = false;
					}
				}, new WeakErrorForwarder(104, view != null ? view.getSource() : null) {
					@Override
					public void onCode(int code) {
						super.onCode(code);
						deleting = false;
					}
				});
		subscriptions.add(subscription);
	}

	/**
	 * 举报评论
	 * 
	 * @param targetId
	 */
	@Override
	public void reportComment(int targetId) {

		if (this.reporting) {
			return;
		}

		this.reporting = true;
		Subscription subscription = ApiService.getInstance().commentSource.commentReport(targetId).subscribeOn(Schedulers.io()).unsubscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<CommentInfo>() {
					@Override
					public void call(CommentInfo commentInfo) {
						onSuccess(commentInfo);
					}

					public void onSuccess(CommentInfo commentInfo) {
						view.showReportSuccess(commentInfo.id);
						reporting = false;
					}
				}, new WeakErrorForwarder(105, view != null ? view.getSource() : null) {
					@Override
					public void onCode(int code) {
						super.onCode(code);
						reporting = false;
					}
				});
		subscriptions.add(subscription);
	}

	@Override
	public void submitReply(String tag) {
		// Opens the editor for the whole target, with the tag handed on as the editor's text.
		view.openReplyEditor(targetId, tabType, tag);
	}
}
