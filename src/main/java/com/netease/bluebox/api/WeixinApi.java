/*
 * Retrofit GETs for exchanging a code for an access token, and for fetching user info with that
 * token and an openid. Both are returned as a CommonResponse.
 */
package com.netease.bluebox.api;

import retrofit.http.GET;
import retrofit.http.Query;

import rx.Observable;

public interface WeixinApi {

    @GET("/sns/oauth2/access_token")
    Observable<CommonResponse> getToken(@Query("appid") String appid, @Query("secret") String secret, @Query("code") String code, @Query("grant_type") String grant_type);

    @GET("/sns/userinfo")
    Observable<CommonResponse> getUserInfo(@Query("access_token") String accessToken, @Query("openid") String openid );
}
