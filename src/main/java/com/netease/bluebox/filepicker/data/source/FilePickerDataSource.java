/*
 * Retrofit service with one GET call whose CycleInfo response arrives as an rx Observable.
 */
package com.netease.bluebox.filepicker.data.source;

import retrofit.http.GET;

import rx.Observable;

import unnamed.CycleInfo;

public interface FilePickerDataSource {

    @GET("api/v2/thread/confs")
    Observable<CycleInfo> getCreateThreadConfig();

}
