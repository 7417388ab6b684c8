/*
 * Retrofit GET that fetches a user by uid with an access token, emitted as a CommonResponse.
 */
package com.netease.bluebox.api;

import retrofit.http.GET;
import retrofit.http.Query;

import rx.Observable;

public interface WeiboApi {

    @GET("/2/users/show.json")
    Observable<CommonResponse> getUserInfo(@Query("access_token") String accessToken, @Query("uid") long uid);
}
