/*
 * Retrofit declarations for three GET endpoints that each take an id and a params string as query
 * parameters and deliver the parsed Response through an RxJava Observable.
 */
package com.netease.bluebox.api;

import retrofit.http.GET;
import retrofit.http.Query;

import rx.Observable;

public interface URSApi {

    @GET("/interfaces/mobileapp/exchangeTicketByMobToken.do")
    Observable<Response> exchangeTicket(@Query("id") String id, @Query("params") String strJson);

    @GET("/interfaces/yd/queryYdAccountStateForClient.do")
    Observable<Response> ursQueryAccountState(@Query("id") String id, @Query("params") String strJson);

    @GET("/interfaces/yd/setPass.do")
    Observable<Response> setPswd(@Query("id") String id, @Query("params") String strJson);
}
