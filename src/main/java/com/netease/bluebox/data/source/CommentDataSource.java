/*
 * Declares the comment endpoints as Retrofit requests that return RxJava Observables, so each call
 * is made when it is subscribed. Target-scoped calls build the path from a type and an id:
 * getComments("games", 12, 0, 20, s) asks GET /api/v2/games/12/comments?offset=0&limit=20&sort=s.
 * Calls on a single comment use its own id alone.
 */
package com.netease.bluebox.data.source;

import com.netease.bluebox.api.ListResponse;
import com.netease.bluebox.api.Response;
import com.netease.bluebox.domain.model.CommentEditInfo;
import com.netease.bluebox.domain.model.CommentInfo;

import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

import rx.Observable;

import unnamed.GroupInfo;
import unnamed.ReplyComment;

/**
 * Retrofit interface for comments, behind ApiService.commentSource. The type segment is the
 * plural target type from CommentUtils.toPluralType ("games", "collections", "thread"), so the
 * game and collection paths are the ones Api uses for comments.
 */
public interface CommentDataSource {

    @GET("/api/v2/comments/{id}")
    Observable<CommentInfo> getComment(@Path("id") int id);

    /**
     * offset and limit page through the list; sort is passed through as an int.
     */
    @GET("/api/v2/{type}/{id}/comments")
    Observable<ListResponse<CommentInfo>> getComments(@Path("type") String type, @Path("id") int targetId,
                                                      @Query("offset") int offset, @Query("limit") int limit,
                                                      @Query("sort") int sortMode);

    @GET("/api/v2/{type}/{id}/hot_comments")
    Observable<ListResponse<CommentInfo>> getHotComments(@Path("type") String type, @Path("id") int targetId);

    /**
     * Posts the draft as the JSON body and gets back only a generic Response, not the stored
     * comment.
     */
    @POST("/api/v2/{type}/{id}/comments")
    Observable<Response> createComment(@Path("type") String type, @Path("id") int targetId, @Body CommentEditInfo editInfo);

    @GET("/api/v2/comments/{id}/replies")
    Observable<ListResponse<CommentInfo>> getReplys(@Path("id") int id, @Query("offset") int offset,
                                                    @Query("limit") int limit, @Query("sort") int sortType);

    /**
     * Unlike createComment, a reply comes back as the stored CommentInfo.
     */
    @POST("/api/v2/comments/{id}/replies")
    Observable<CommentInfo> createReply(@Path("id") int id, @Body ReplyComment replyComment);

    /**
     * Like, delete and report are each answered with a CommentInfo.
     */
    @POST("/api/v2/comments/{id}/likes")
    Observable<CommentInfo> commentAddLike(@Path("id") int id);

    /**
     * Uses the same path as getComment and is told apart only by the DELETE method.
     */
    @DELETE("/api/v2/comments/{id}")
    Observable<CommentInfo> commentDelete(@Path("id") int id);

    @POST("/api/v2/comments/{id}/reports")
    Observable<CommentInfo> commentReport(@Path("id") int id);

    /**
     * The group settings for a thread's comments. The group id is left out of the query when null;
     * the thread's own group is then used.
     */
    @GET("/api/v2/thread/group_info")
    Observable<GroupInfo> getCommentExtra(@Query("gid") Integer groupId, @Query("tid") int threadId);
}
