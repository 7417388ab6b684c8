package com.netease.ypw.android.business.data.source;

import com.netease.ypw.android.business.data.dto.ResponseDanmakuInfo;
import com.netease.ypw.android.business.data.dto.ResponseList;

import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

import rx.Observable;

import unnamed.DanmakuRequest;

/**
 * Retrofit interface for danmaku. Both calls address a program by the "pid" path segment.
 */
public interface DanmukuDataSource {

    @POST("/api/v2/danmaku/{pid}")
    Observable<ResponseDanmakuInfo> addDanmaku(@Path("pid") int programId, @Body DanmakuRequest danmakuRequest);


    /**
     * Pages with limit/offset; pass the previous response's getNextOffset() as the offset to
     * continue.
     */
    @GET("/api/v2/danmaku/{pid}")
    Observable<ResponseList<ResponseDanmakuInfo>> getDanmaku(@Path("pid") int programId,
                                                             @Query("sub_type") String subType,
                                                             @Query("limit") int limit,
                                                             @Query("offset") int offset);

}
