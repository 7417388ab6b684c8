package com.netease.ypw.android.business.data.source;

import com.netease.bluebox.domain.model.DanmakuInfo;
import com.netease.ypw.android.business.data.dto.ResponseList;

import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

import rx.Observable;

/**
 * Retrofit interface for danmaku. Both calls address a program by the "pid" path segment.
 */
public interface DanmukuDataSource {

    @POST("/api/v2/danmaku/{pid}")
    Observable<DanmakuInfo> addDanmaku(@Path("pid") int programId, @Body DanmakuInfo danmakuRequest);


    /**
     * Pages with limit/offset; pass the previous response's getNextOffset() as the offset to
     * continue.
     */
    @GET("/api/v2/danmaku/{pid}")
    Observable<ResponseList<DanmakuInfo>> getDanmaku(@Path("pid") int programId,
                                                             @Query("sub_type") String subType,
                                                             @Query("limit") int limit,
                                                             @Query("offset") int offset);

}
