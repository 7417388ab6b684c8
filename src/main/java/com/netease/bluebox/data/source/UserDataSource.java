/*
 * A contract for fetching a user and their album and for reporting them, all by uid and each as an
 * Observable. Implementations decide where the data comes from.
 */
package com.netease.bluebox.data.source;

import com.netease.bluebox.api.ListResponse;
import com.netease.bluebox.api.Response;
import com.netease.bluebox.data.ImageFile;
import com.netease.bluebox.data.User;

import rx.Observable;

/**
 * Where a user's profile comes from: the user, their album pictures, and reporting them.
 */
public interface UserDataSource {

    Observable<User> getUser(int uid);

    Observable<ListResponse<ImageFile>> getAlbum(int uid);

    Observable<Response> reportUser(int uid, String reason);
}
