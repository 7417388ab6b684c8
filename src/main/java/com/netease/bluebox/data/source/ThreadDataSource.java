/*
 * Declares the thread endpoints as Retrofit requests that return Observables. One path serves
 * reading, creating, updating and deleting a thread, told apart by GET, POST, PATCH and DELETE.
 * Drafts go as the JSON body, and writes answer with an IdentifiedItem.
 */
package com.netease.bluebox.data.source;

import com.netease.bluebox.api.Response;
import com.netease.bluebox.domain.model.ThreadEditInfo;
import com.netease.bluebox.domain.model.ThreadInfo;
import com.netease.bluebox.domain.model.ThreadLifeInfo;

import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.PATCH;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

import rx.Observable;

import unnamed.CycleInfo;
import unnamed.IdentifiedItem;
import unnamed.ItemDescription;

/**
 * Retrofit interface for threads (posts), behind ApiService.threadSource. Paths follow Api's
 * "/api/v2/thread/..." endpoints; a new thread is created on id 0, as Api.createTeam does for groups.
 */
public interface ThreadDataSource {

    /**
     * sortKey is a string here, not the int sort that the comment lists take.
     */
    @GET("/api/v2/thread/{id}")
    Observable<ThreadInfo> getThread(@Path("id") int threadId, @Query("sort") String sortKey);

    /**
     * Life is read with GET and added with POST on the same path, each returning the current
     * ThreadLifeInfo.
     */
    @GET("/api/v2/thread/{id}/life")
    Observable<ThreadLifeInfo> getLife(@Path("id") int threadId);

    @POST("/api/v2/thread/{id}/life")
    Observable<ThreadLifeInfo> addLife(@Path("id") int threadId);

    /**
     * Fetches a thread as a ThreadEditInfo draft, the same type that updateThread sends back.
     */
    @GET("/api/v2/thread/{id}/edit")
    Observable<ThreadEditInfo> getEditInfo(@Path("id") int threadId);

    @POST("/api/v2/thread/{id}")
    Observable<IdentifiedItem> createThread(@Path("id") int threadId, @Body ThreadEditInfo draft);

    /**
     * Creates a thread inside a group by posting to the group's list rather than to a thread id.
     */
    @POST("/api/v2/groups/{gid}/thread_list")
    Observable<IdentifiedItem> createGroupThread(@Path("gid") int groupId, @Body ThreadEditInfo draft);

    @PATCH("/api/v2/thread/{id}")
    Observable<IdentifiedItem> updateThread(@Path("id") int threadId, @Body ThreadEditInfo draft);

    @DELETE("/api/v2/thread/{id}")
    Observable<Response> deleteThread(@Path("id") int threadId);

    /**
     * Pinning and unpinning share one path: POST sets the pin and DELETE clears it.
     */
    @POST("/api/v2/thread/{id}/top")
    Observable<Response> topThread(@Path("id") int threadId);

    @DELETE("/api/v2/thread/{id}/top")
    Observable<Response> untopThread(@Path("id") int threadId);

    /**
     * Posts an application to the group, with the description as the body.
     */
    @POST("/api/v2/groups/{gid}/applies")
    Observable<Response> addGroup(@Path("gid") int groupId, @Body ItemDescription description);

    @GET("/api/v2/thread/confs")
    Observable<CycleInfo> getCreateThreadConfig();
}
