/*
 * Adapts PostsModel to the PageSource that CommentsLoader pages through. Each fetch asks the model
 * for up to limit posts from offset, always for the uid fixed at construction.
 */
package unnamed;

import com.netease.bluebox.api.ListResponse;

import rx.Observable;

/**
 * Loads the first page of a user's posts (through PostsModel) into a posts section.
 */
public class PostsLoader extends CommentsLoader<ThreadItem> {

    public PostsLoader(PostsSection section, final PostsModel model, final int uid) {
        super(section, new PageSource<ThreadItem>() {
            @Override
            public Observable<ListResponse<ThreadItem>> fetchPage(int limit, int offset) {
                return model.fetchPosts(limit, offset, uid);
            }
        });
    }
}
