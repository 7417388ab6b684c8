/*
 * Drives one comment's detail screen. It fetches the comment, pages of its replies and the group
 * extra, and sends reply, like, delete and report requests, each through an RxJava chain that runs
 * on the io scheduler and delivers on the main thread. Most request kinds have their own busy
 * flag, set before the call and cleared on success or in the error forwarder's onCode, so a second
 * call made while one is in flight returns at once. onStartInternal shows loading, then asks for
 * the extra, the comment and, through changeSortType(0), the first reply page. Reply paging keeps
 * replyOffset and sortType between calls.
 */
package unnamed;

import com.netease.bluebox.api.ApiService;
import com.netease.bluebox.api.ListResponse;
import com.netease.bluebox.domain.model.CommentInfo;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class CommentDetailPresenter extends RxPresenter<CommentListContract.ContractView> implements CommentListContract.Presenter {

    /**
     * Comment whose replies are paged and answered; addReply does nothing while it is -1.
     */
    private int threadId = -1;
    /**
     * Passed to getCommentExtra when the target type is "thread".
     */
    private int sourceId = -1;
    /**
     * Starts at -1 so that the changeSortType(0) call in onStartInternal sees a change and loads
     * the first page.
     */
    private int sortType = -1;

    /**
     * Busy flags, one per request kind, each keeping its method from starting a second overlapping
     * request.
     */
    private boolean replying = false;
    private boolean liking = false;
    private boolean deleting = false;
    private boolean reporting = false;
    private boolean commenting = false;

    /**
     * Offset of the next reply page: reset to 0 on a reset load, advanced to meta.next.offset
     * after a page, or set to -1 when the page reports isFinish().
     */
    private int replyOffset = 0;

    /**
     * Holds the last page's isFinish() value and is passed to view.setLoading after each page or
     * error.
     */
    private boolean hasMore = false;
    private boolean loadingReplies = false;
    /**
     * "thread" makes loadCommentExtra fetch the group from the server; any other value uses
     * CommentUtils.createDefaultExtra.
     */
    private String targetType;

    public CommentDetailPresenter(CommentListContract.ContractView view, int sourceId, int id, String type) {
        super(view);
        this.sourceId = sourceId;
        this.threadId = id;
        this.targetType = type;
    }

    /**
     * Fetches the thread's comment and shows it after its content passes through
     * RichTextUtils.cleanHtml with the paragraph whitelist; the current sortType is pushed to the
     * view as well.
     */
    public void loadComment() {
        if (commenting) return;
        commenting = true;
        Subscription s = ApiService.getInstance().commentSource.getComment(threadId)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<CommentInfo>() {
                    @Override
                    public void call(CommentInfo comment) {
                        onComment(comment);
                    }

                    public void onComment(CommentInfo comment) {
                        comment.setContent(RichTextUtils.cleanHtml(comment.getContent(), RichTextUtils.createParagraphWhitelist(), true));

                        view.setSortType(sortType);
                        view.showComment(comment);

                        commenting = false;
                    }
                }, new WeakErrorForwarder(101, view != null ? view.getErrorCallback() : null) {
                    @Override
                    public void onCode(int code) {
                        super.onCode(code);
                        commenting = false;
                    }
                });
        // Kept in the subscriptions collection of the RxPresenter base.
        subscriptions.add(s);
    }

    /**
     * Requests 10 replies from replyOffset in the current sortType. For example, a reset load asks
     * for offset 0; if meta.next.offset is 10, the next call asks for offset 10. The flag is
     * cleared first in the success callback, so a load the view starts from there is not ignored.
     */
    public void loadReplies(boolean isReset) {
        if (loadingReplies) return;
        loadingReplies = true;
        if(isReset) replyOffset = 0;

        ApiService.getInstance().commentSource.getReplys(threadId, replyOffset, 10, sortType)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<ListResponse<CommentInfo>>() {
                    @Override
                    public void call(ListResponse<CommentInfo> replies) {
                        onReplies(replies);
                    }

                    public void onReplies(ListResponse<CommentInfo> replies) {
                        loadingReplies = false;

                        hasMore = replies.isFinish();

                        view.setSortType(sortType);
                        // replyOffset == 0 is read before the offset is advanced below, so it
                        // tells the view whether this page starts the list.
                        view.showReplies(replies.data, replyOffset == 0, replies.getTotal());

                        // When the page is neither finished nor carries meta.next, replyOffset
                        // stays as it was and the next call asks for the same offset.
                        if (hasMore) {
                            replyOffset = -1;
                        } else if (replies.meta != null && replies.meta.next != null) {
                            replyOffset = replies.meta.next.offset;
                        }
                        view.setLoading(hasMore);
                    }
                }, new WeakErrorForwarder(101, view.getErrorCallback()) {
                    @Override
                    public void onCode(int code) {
                        super.onCode(code);
                        loadingReplies = false;

                        // On error the loading indicator goes back to the last known hasMore
                        // value.
                        view.setLoading(hasMore);
                    }
                });
    }

    /**
     * Ignored when the type is unchanged or a page is loading; otherwise reloads from offset 0 in
     * the new order.
     */
    public void changeSortType(int type) {
        if (sortType == type || loadingReplies) return;
        sortType = type;

        loadReplies(true);

        // The view shows the new order at once, before the first page in that order arrives.
        if (view != null) view.setSortType(sortType);
    }

    /**
     * Posts content as a reply, built by ReplyComment.create with replyToId, to this thread;
     * errors go out with code 106.
     */
    public void addReply(String content, int replyToId) {
        if (threadId == -1 || replying) return;
        replying = true;

        Subscription s = ApiService.getInstance().commentSource.createReply(threadId, ReplyComment.create(content, replyToId))
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<CommentInfo>() {
                    @Override
                    public void call(CommentInfo reply) {
                        onReply(reply);
                    }

                    public void onReply(CommentInfo reply) {
                        // Only a non-null reply clears the input, reloads replies from the first
                        // page and frees the flag.
                        if (reply != null) {
                            view.clearInput();
                            loadReplies(true);

                            replying = false;
                        }
                    }
                }, new WeakErrorForwarder(106, view != null ? view.getErrorCallback() : null) {
                    @Override
                    public void onCode(int code) {
                        super.onCode(code);
                        replying = false;
                    }
                });
        subscriptions.add(s);
    }

    /**
     * The view marks the comment as being liked before the request starts.
     */
    public void likeComment(int replyId) {
        if (liking) return;
        liking = true;
        view.showLiking(replyId);

        // retry(2) resubscribes at most twice after an error, so up to three attempts are made
        // before the error forwarder sees the failure.
        Subscription s = ApiService.getInstance().commentSource.commentAddLike(replyId)
                .retry(2)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<CommentInfo>() {
                    @Override
                    public void call(CommentInfo reply) {
                        onLike(reply);
                    }

                    // Success only frees the flag; the returned comment is not used.
                    public void onLike(CommentInfo reply) {
                        liking = false;
                    }
                }, new WeakErrorForwarder(103, view.getErrorCallback()) {
                    @Override
                    public void onCode(int code) {
                        super.onCode(code);
                        liking = false;
                    }
                });
        subscriptions.add(s);
    }

    /**
     * Deletes a reply; the view removes the id returned by the server, not the replyId argument.
     */
    public void deleteComment(int replyId) {
        if (deleting) return;
        deleting = true;

        Subscription s = ApiService.getInstance().commentSource.commentDelete(replyId)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<CommentInfo>() {
                    @Override
                    public void call(CommentInfo reply) {
                        onDelete(reply);
                    }

                    public void onDelete(CommentInfo reply) {
                        view.removeComment(reply.id);
                        deleting = false;
                    }
                }, new WeakErrorForwarder(104, view != null ? view.getErrorCallback() : null) {
                    @Override
                    public void onCode(int code) {
                        super.onCode(code);
                        deleting = false;
                    }
                });
        subscriptions.add(s);
    }

    /**
     * For "thread" targets this fetches the group by sourceId with a null first argument and shows
     * null on any error. Other targets get a local default with display mode 1 and a fixed set of
     * rights flags. This method sets no busy flag.
     */
    public void loadCommentExtra() {
        if(targetType.equals("thread")) {
            ApiService.getInstance().commentSource.getCommentExtra(null, sourceId)
                    .subscribeOn(Schedulers.io())
                    .unsubscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<GroupInfo>() {
                        @Override
                        public void call(GroupInfo group) {
                            onExtra(group);
                        }

                        public void onExtra(GroupInfo group) {
                            view.showExtra(group);
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            onError(throwable);
                        }

                        public void onError(Throwable exception) {
                            view.showExtra((GroupInfo)null);
                        }
                    });
        } else {
            view.showExtra(CommentUtils.createDefaultExtra());
        }
    }

    /**
     * Reports a reply; the view marks the id returned by the server. Errors go out with code 105.
     */
    public void reportComment(int replyId) {
        if (reporting) return;
        reporting = true;

        Subscription s = ApiService.getInstance().commentSource.commentReport(replyId)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<CommentInfo>() {
                    @Override
                    public void call(CommentInfo reply) {
                        onReport(reply);
                    }

                    public void onReport(CommentInfo response) {
                        view.markReported(response.id);
                        reporting = false;
                    }
                }, new WeakErrorForwarder(105, view.getErrorCallback()) {
                    @Override
                    public void onCode(int code) {
                        super.onCode(code);
                        reporting = false;
                    }
                });
        subscriptions.add(s);
    }

    /**
     * Because sortType must differ for changeSortType to load, a later start with sortType already
     * 0 does not reload replies.
     */
    @Override
    public void onStartInternal() {
        view.showLoading();

        loadCommentExtra();

        loadComment();

        changeSortType(0);//触发评论拉取
    }

}
