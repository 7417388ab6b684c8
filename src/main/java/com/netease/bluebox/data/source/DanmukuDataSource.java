/*
 * Declares a single Retrofit request for a program's danmaku, returned as an Observable page of
 * the list.
 */
package com.netease.bluebox.data.source;

import com.netease.bluebox.api.ListResponse;
import com.netease.bluebox.domain.model.DanmakuInfo;

import retrofit.http.GET;
import retrofit.http.Path;
import retrofit.http.Query;

import rx.Observable;

/**
 * Retrofit interface for danmaku, behind ApiService.danmukuSource; same endpoint as the ypw
 * DanmukuDataSource, read into the app's ListResponse and DanmakuInfo.
 */
public interface DanmukuDataSource {

    /**
     * limit comes before offset in this signature, unlike the paged comment and reply calls.
     * Swapped arguments still compile but ask for the wrong page.
     */
    @GET("/api/v2/danmaku/{pid}")
    Observable<ListResponse<DanmakuInfo>> getDanmaku(@Path("pid") int programId,
                                                    @Query("sub_type") String subType,
                                                    @Query("limit") int limit,
                                                    @Query("offset") int offset);
}
