/*
 * Turns a paging request into the user-comments API call for one fixed uid.
 */
package unnamed;

import com.netease.bluebox.api.ApiService;
import com.netease.bluebox.api.ListResponse;
import com.netease.bluebox.domain.model.CommentInfo;

import rx.Observable;

/**
 * The pages of one user's comments.
 */
public class CommentsDataSource implements PageSource<CommentInfo> {

    private final int uid;

    public CommentsDataSource(int uid) {
        this.uid = uid;
    }

    @Override
    public Observable<ListResponse<CommentInfo>> fetchPage(int limit, int offset) {
        // Offset is passed before limit here, the reverse of fetchPage's own parameter order.
        return ApiService.getInstance().api.getUserComments(uid, offset, limit);
    }
}
