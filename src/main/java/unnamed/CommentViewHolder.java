/*
 * Base holder for comment list rows that records the row's view type and the CommentItemListener.
 * Subclasses send row actions back to the list presenter through that listener and implement bind.
 * bindReplyText formats a reply line with colored name parts.
 */
package unnamed;

import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.netease.bluebox.AppContext;
import com.netease.bluebox.R;
import com.netease.bluebox.data.User;
import com.netease.bluebox.domain.model.CommentInfo;

public abstract class CommentViewHolder extends RecyclerView.ViewHolder {

	int viewType = 0;

	CommentItemListener actionListener;

	public CommentViewHolder(View itemView, int viewType) {
		super(itemView);
		this.viewType = viewType;
	}

	public void setListener(CommentItemListener bindTo) {
		this.actionListener = bindTo;
	}

	protected void bindReplyText(TextView replyText, CommentListAdapter.CommentItem item, boolean parentRef) {

		// 回复 回复对象
		String replyUserName = "";
		if (parentRef) {
			replyUserName = item.comment.user.nickname + ": ";
		}

		// Example: parentRef true, author "A", reply target "B" and content "hi" give "A: 回复@B
		// hi". The strong color covers 0 to 3 and the level-one color covers "@B" at 5 to 7;
		// without parentRef the first span is empty.
		int replyNameStart = replyUserName.length();
		// The reply target comes from replyUser, falling back to the author of the replied-to
		// comment.
		User uid = item.comment.replyUser;
		if (uid == null && item.comment.replyComment != null) {
			uid = item.comment.replyComment.user;
		}
		replyUserName += "回复";
		int replyUserStart = replyUserName.length();
		replyUserName += "@" + uid.nickname;
		int replyUserStop = replyUserName.length();
		replyUserName += " " + item.comment.getContent();

		SpannableString spannable = new SpannableString(replyUserName);
		spannable.setSpan(new ForegroundColorSpan(AppContext.getInstance().getResources().getColor(R.color.ColorTextStrong)), 0, replyNameStart,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		spannable.setSpan(new ForegroundColorSpan(AppContext.getInstance().getResources().getColor(R.color.ColorCommentLevel1)), replyUserStart, replyUserStop,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		replyText.setText(spannable);
	}

	public abstract void bind(CommentListAdapter.CommentItem item);

	/**
	 * Implemented by the list presenter; holders call it for counts, clicks and reply loading.
	 */
	public interface CommentItemListener {
		MessageCallback getSource();

		int getItemCount(CommentListAdapter.CommentItem item);

		void reportComment(int targetId);

		void likeComment(int targetId);

		void confirmDelete(int targetId);

		void copyComment(CommentInfo commentInfo);

		void openDetail(CommentListAdapter.CommentItem item);

		void openDetailFromView(View root, CommentListAdapter.CommentItem item);

		void onReplyBound(CommentListAdapter.CommentItem item);

		void onReplyChanged(int viewType);

		void loadMoreReplies(int commentId);
	}
}
