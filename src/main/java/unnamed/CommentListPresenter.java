package unnamed;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jakewharton.rxbinding.view.RxView;
import com.netease.bluebox.AppContext;
import com.netease.bluebox.R;
import com.netease.bluebox.comment.detail.CommentDetailActivity;
import com.netease.bluebox.comment.edit.CommentEditActivity;
import com.netease.bluebox.domain.model.CommentInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import unnamed.CommentContract.CommentActions;
import unnamed.CommentContract.CommentView;
import unnamed.CommentContract.LoadingListener;
import com.alibaba.android.vlayout.DelegateAdapter;
import com.alibaba.android.vlayout.LayoutHelper;
import com.alibaba.android.vlayout.layout.LinearLayoutHelper;

/**
 * 评论功能
 */

public class CommentListPresenter implements CommentView {

	/**
	 * Receives list actions. Set through setPresenter, so calls made before then reach a null
	 * listener.
	 */
	private CommentActions actionListener;

	private MessageCallback messageCallback;

	private CommentListAdapter adapter;
	private EmptyStateItem emptyItem;

	private LoadingListener loadingListener;

	/**
	 * Hot comments. This reference is replaced wholesale by setComments, and removeComment mutates
	 * whatever list it holds.
	 */
	private List<CommentInfo> comments = new ArrayList<>();
	private GroupInfo extra = null;

	/**
	 * Holds the full list keyed by comment id, so a comment repeated across pages appears once.
	 * Insertion order follows the first time an id arrives, and re-putting an id keeps its
	 * position.
	 */
	private Map<Integer, CommentInfo> commentMap = new LinkedHashMap<>();
	/**
	 * A flattened copy of commentMap's values in map order, rebuilt after every change to the map.
	 */
	private List<CommentInfo> commentList = new ArrayList<>();

	private String threadKey;

	/**
	 * The server-reported total for the full list, which can exceed commentList.size() while pages
	 * remain.
	 */
	private int commentCount = 0;

	private Context context;

	/**
	 * The editor is launched with replyFloor + 1.
	 */
	public int replyFloor = 0;

	@Override
	public void setPresenter(CommentContract.CommentActions presenter) {
		setActionListener((CommentActions) presenter);
	}

	/**
	 * Order matters: the comment adapter comes before the empty-state row.
	 */
	public List<DelegateAdapter.Adapter> getItemList() {

		List<DelegateAdapter.Adapter> adapterItems = new ArrayList<>();
		adapterItems.add(adapter);
		adapterItems.add(emptyItem);
		return adapterItems;
	}

	public CommentListPresenter(Context context, MessageCallback source, LoadingListener listener) {

		this.context = context;
		this.messageCallback = source;
		this.loadingListener = listener;
		initAdapter();
	}

	@Override
	public MessageCallback getSource() {
		return this.messageCallback;
	}

	public void setThreadKey(String key) {
		this.threadKey = key;
		// Reads threadKey when tapped, not when assigned, so later key changes are picked up.
		emptyItem.clickAction = new Action1<Void>() {
			@Override
			public void call(Void aVoid) {
				actionListener.submitReply(threadKey);
			}
		};
	}

	/**
	 * 设置额外帖子信息
	 * 
	 * @param extra
	 */
	@Override
	public void setExtra(GroupInfo extra) {
		this.extra = extra;

		// Any change to extra rebuilds every row, because extra is attached to each comment and
		// reply item.
		refreshAdapter(true);
	}

	/**
	 * 更新热门评论
	 * 
	 * @param list
	 */
	@Override
	public void setComments(List<CommentInfo> list) {

		this.comments = list;

		refreshAdapter(true);
	}

	/**
	 * 更新列表评论
	 * 
	 * @param list
	 * @param invalidate
	 */
	@Override
	public void loadComments(List<CommentInfo> list, boolean invalidate, int count) {

		// A non-invalidating load merges into the existing map. Ids already present are
		// overwritten in place rather than appended.
		if (invalidate) {
			commentMap.clear();
		}
		for (CommentInfo commentInfo : list) {
			commentMap.put(commentInfo.id, commentInfo);
		}

		commentList.clear();
		commentList.addAll(commentMap.values());

		this.commentCount = count;

		// Only an invalidating load scrolls to the top, so appending a page keeps the current
		// position.
		refreshAdapter(invalidate);

	}

	/**
	 * 更新评论
	 * 
	 * @param info
	 */
	@Override
	public void updateComment(CommentInfo info) {

		// Ignores comments that are not in the full list. Hot-only comments are not patched here.
		if (commentMap.containsKey(info.id)) {

			commentMap.put(info.id, info);

			commentList.clear();
			commentList.addAll(commentMap.values());

			// Patches rows in place instead of rebuilding, so other rows keep their positions.
			updateCommentItems(info);
		}
	}

	/**
	 * 刷新item
	 * 
	 * @param commentId
	 */
	@Override
	public void refreshItem(int commentId) {
		// Only marks the row in the adapter. Actions call this before the like request completes.
		adapter.markLiked(commentId);
	}

	/**
	 * 移除评论
	 * 
	 * @param id
	 */
	@Override
	public void removeComment(int id) {

		// comments
		int index = 0;
		for (CommentInfo commentInfo : comments) {
			if (commentInfo.id == id) {
				break;
			}
			index++;
		}
		if (index < comments.size()) {
			comments.remove(index);
		}

		// commentMap
		if (commentMap.containsKey(id)) {

			// The toast and count decrement happen only when the id was in the full list, so
			// removing a hot-only comment gives no toast.
			commentMap.remove(id);

			commentList.clear();
			commentList.addAll(commentMap.values());

			commentCount--;

			ToastUtils.showToast((Activity) context, "评论删除成功");
		}

		// Always rebuilds and scrolls to the top, even if the id was found in neither list.
		refreshAdapter(true);

		if (this.loadingListener != null) {
			this.loadingListener.onCommentRemoved();
		}
	}

	/**
	 * 评论举报成功
	 * 
	 * @param id
	 */
	@Override
	public void showReportSuccess(int id) {

		ToastUtils.showToast((Activity) context, "评论举报成功");
	}

	/**
	 * 打开编辑器
	 * 
	 * @param replyId
	 * @param tabType
	 * @param txt
	 */
	@Override
	public void openReplyEditor(int replyId, String tabType, String txt) {
		// tabType is passed through to the editor as given; the caller supplies the thread key
		// here.
		CommentEditActivity.launch((Activity) context, replyFloor + 1, replyId, tabType, txt, true);
	}

	@Override
	public void setLoadingState(boolean finished) {
		if (this.loadingListener != null) {
			this.loadingListener.onLoadingChanged(finished);
		}
	}

	private void initAdapter() {

		adapter = new CommentListAdapter();
		adapter.setListener(new CommentViewHolder.CommentItemListener() {
			@Override
			public int getItemCount(CommentListAdapter.CommentItem item) {
				int size = 0;
				switch (item.index) {
				case 1:
					size = comments.size();
					break;
				case 2:
					size = commentCount;
					break;
				}
				return size;
			}

			public String getThreadKey() {
				return threadKey;
			}

			@Override
			public MessageCallback getSource() {
				return messageCallback;
			}

			@Override
			public void likeComment(int id) {
				actionListener.likeComment(id);
			}

			@Override
			public void confirmDelete(final int commentId) {

				DialogHelper.showSingleButtonDialog("确认删除该评论？删除后不可恢复", context, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						actionListener.deleteComment(commentId);
					}
				});
			}

			@Override
			public void reportComment(int id) {
				actionListener.reportComment(id);
			}

			@Override
			public void copyComment(CommentInfo info) {

				ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
				clipboard.setText(info.comment);

				ToastUtils.showToast((Activity) context, "复制成功");
			}

			@Override
			public void openDetail(CommentListAdapter.CommentItem item) {

				CommentDetailActivity.launch(context, threadKey, item.comment.type, item.comment.gid, item.extraId,
						item.comment.user);
			}

			@Override
			public void onReplyBound(final CommentListAdapter.CommentItem item) {
			}

			@Override
			public void onReplyChanged(int type) {

			}

			@Override
			public void loadMoreReplies(int commentId) {
				// The comment id is passed in the sortMode slot with reset true, so the paging
				// offset restarts.
				actionListener.loadPage(commentId, true);
			}

			@Override
			public void openDetailFromView(View view, CommentListAdapter.CommentItem item) {
				String threadKey = getThreadKey();
				CommentDetailActivity.launch(view.getContext(), threadKey, item.comment.type, item.comment.gid,
						item.extraId, null);
			}
		});

		emptyItem = new EmptyStateItem();

	}

	public void release() {

	}

	public void setActionListener(CommentActions actionListener) {
		this.actionListener = actionListener;
	}

	private void updateEmptyState() {

		// The placeholder shows only when both hot and full lists are null or empty.
		if (CommonUtils.isListEmpty(comments) && CommonUtils.isListEmpty(commentList)) {
			emptyItem.setVisible(true);
		} else {
			emptyItem.setVisible(false);
		}
	}

	private void refreshAdapter(boolean needScrollToTop) {
		// The adapter is refreshed before empty-state visibility, so both reflect the same data.
		adapter.setItems(buildItems(), needScrollToTop);

		updateEmptyState();
	}

	/**
	 * Rows per section: a type 1 header, then for each comment a body row (type 2 when version <=
	 * 1, else 3), up to 3 reply rows (type 4), and a type 5 row when replyCount > 0. For example,
	 * a comment with 5 replies and replyCount 5 yields 1 + 3 + 1 = 5 rows. extraId is always the
	 * parent comment id, -1 for headers.
	 */
	private List<CommentListAdapter.CommentItem> buildItems() {

		List<CommentListAdapter.CommentItem> list = new ArrayList<>();

		// 热门评论
		if (!CommonUtils.isListEmpty(comments)) {
			list.add(new CommentListAdapter.CommentItem(1, 1, null, -1, null));
			for (CommentInfo info : comments) {

				int type = 3;
				if (info.version <= 1) {
					type = 2;
				}
				list.add(new CommentListAdapter.CommentItem(type, 1, info, info.id, extra));
				int count = 0;
				for (CommentInfo item : info.replies) {
					if (count >= 3) {
						break;
					}
					list.add(new CommentListAdapter.CommentItem(4, 1, item, info.id, extra));
					count++;
				}
				if (info.replyCount > 0) {
					list.add(new CommentListAdapter.CommentItem(5, 1, info, info.id, null));
				}
			}
		}

		// 全部评论
		if (!CommonUtils.isListEmpty(commentList)) {
			list.add(new CommentListAdapter.CommentItem(1, 2, null, -1, null));
			for (CommentInfo info : commentList) {

				int type = 3;
				if (info.version <= 1) {
					type = 2;
				}
				list.add(new CommentListAdapter.CommentItem(type, 2, info, info.id, extra));
				int count = 0;
				for (CommentInfo item : info.replies) {
					if (count >= 3) {
						break;
					}
					list.add(new CommentListAdapter.CommentItem(4, 2, item, info.id, extra));
					count++;
				}
				if (info.replyCount > 0) {
					list.add(new CommentListAdapter.CommentItem(5, 2, info, info.id, null));
				}
			}
		}

		return list;
	}

	/**
	 * Replaces the row block of every occurrence of info.id, so the same comment is patched in
	 * both the hot and all sections. The loop resumes after each patched block.
	 */
	public void updateCommentItems(CommentInfo info) {

		List<CommentListAdapter.CommentItem> items = adapter.getItems();
		int start = 0;
		for (; start < items.size(); ) {

			// 找到要更新评论的起始位置
			int closeStart = -1;
			for (int i = start; i < items.size(); i++) {
				// Rows are matched by extraId, which is the parent id; the first match is the
				// comment's body row.
				if (items.get(i).extraId == info.id) {
					closeStart = i;
					break;
				}
			}
			if (closeStart < 0) {
				start = items.size();
				break;
			}

			// 计算更新后item的数量(需要增加的item)
			CommentListAdapter.CommentItem commentItem = items.get(closeStart);

			List<CommentListAdapter.CommentItem> list = new ArrayList<>();
			list.add(new CommentListAdapter.CommentItem(commentItem.type, commentItem.index, info, info.id, commentItem.extraInfo));
			int count = 0;
			for (CommentInfo item : info.replies) {
				if (count >= 3) {
					break;
				}
				list.add(new CommentListAdapter.CommentItem(4, commentItem.index, item, info.id, commentItem.extraInfo));
				count++;
			}
			if (info.replyCount > 0) {
				list.add(new CommentListAdapter.CommentItem(5, 1, info, info.id, null));
			}

			// 计算原来有多少item(需要删除的item)
			CommentInfo old = commentItem.comment;
			// Rebuilds the old block size with the same rules as buildItems, using the comment
			// held in the body row. For example, 2 old replies and replyCount 2 give 1 + 2 + 1 = 4
			// rows.
			int replyCount = 0;
			if (old.replies.size() < 3) {
				replyCount = 1 + old.replies.size();
			} else {
				replyCount = 1 + 3;
			}
			if (old.replyCount > 0) {
				replyCount += 1;
			}
			// 替换数据
			for (int i = 0; i < replyCount; i++) {
				if (i < list.size()) {
					CommentListAdapter.CommentItem current = list.get(i);
					adapter.items.set(closeStart, current);
					adapter.notifyItemChanged(closeStart);
					closeStart++;
				} else {
					adapter.items.remove(closeStart);
					adapter.notifyItemRemoved(closeStart);
				}
			}
			// 添加数据
			for (int i = 0; i < list.size() - replyCount; i++) {
				items.add(closeStart, list.get(replyCount + i));
				adapter.notifyItemInserted(closeStart);
				closeStart++;
			}

			start = closeStart;
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Dispatches on resultCode only; requestCode is ignored. Code 11 reloads a single comment
		// by the returned id, with 0 meaning none, and code 10 reloads the whole list. data must
		// be non-null for 11.
		switch (resultCode) {
		case 11:
			int replyId = data.getIntExtra("id", 0);
			if (replyId != 0) {
				this.actionListener.loadComment(replyId);
			}
			break;
		case 10:
			actionListener.refresh(true);
			break;
		}

	}

	class EmptyStateItem extends DelegateAdapter.Adapter {

		boolean visible = false;

		LayoutHelper headerItem;

		public Action1<Void> clickAction;

		private EmptyStateItem() {

		}

		@Override
		public LayoutHelper onCreateLayoutHelper() {
			if (headerItem == null) {
				LinearLayoutHelper footer = new LinearLayoutHelper();
				footer.setBgColor(AppContext.getInstance().getResources().getColor(R.color.ColorBgCard));
				footer.setMarginBottom(CommonUtils.dpToPxDefault(12));
				headerItem = footer;
			}
			return headerItem;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.comment_empty, parent, false);

			final ThrottledClickHolder holder = new ThrottledClickHolder(view);

			return holder;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

		}

		@Override
		public int getItemCount() {
			// Contributes a single row while visible, none otherwise.
			return visible ? 1 : 0;
		}

		public void setVisible(boolean visible) {
			// Notifies only on a real change, which avoids redundant full redraws.
			if (this.visible != visible) {
				this.visible = visible;

				notifyDataSetChanged();
			}
		}
	}

	class ThrottledClickHolder extends RecyclerView.ViewHolder {
		public ThrottledClickHolder(View itemView) {
			super(itemView);

			// Taps within 500 ms of an accepted tap are dropped, so one quick double tap opens a
			// single editor.
			RxView.clicks(itemView).throttleFirst(500, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Void>() {
				@Override
				public void call(Void aVoid) {
					if (emptyItem.clickAction != null) {
						emptyItem.clickAction.call(aVoid);
					}
				}
			});
		}
	}
}
