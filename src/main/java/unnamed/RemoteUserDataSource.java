/*
 * Implements UserDataSource by calling the shared ApiService instance directly, one request per
 * method, with subscribeOn moving each subscription to the io scheduler. Nothing is cached here.
 */
package unnamed;

import com.netease.bluebox.api.ApiService;
import com.netease.bluebox.api.ListResponse;
import com.netease.bluebox.api.Response;
import com.netease.bluebox.data.ImageFile;
import com.netease.bluebox.data.User;
import com.netease.bluebox.data.source.UserDataSource;
import com.netease.ypw.android.business.data.dto.RequestReportInfo;

import rx.Observable;
import rx.schedulers.Schedulers;

/**
 * UserDataSource over the server's user, album and report endpoints; requests run on io.
 */
public class RemoteUserDataSource implements UserDataSource {

    @Override
    public Observable<User> getUser(int uid) {
        return ApiService.getInstance().api.getUserInfo(uid).subscribeOn(Schedulers.io());
    }

    @Override
    public Observable<ListResponse<ImageFile>> getAlbum(int uid) {
        return ApiService.getInstance().api.getAlbum(uid).subscribeOn(Schedulers.io());
    }

    @Override
    public Observable<Response> reportUser(int uid, String reason) {
        // The report body comes from RequestReportInfo.createUser, built from the user id and the
        // reason.
        return ApiService.getInstance().api.report(RequestReportInfo.createUser(uid, reason)).subscribeOn(Schedulers.io());
    }
}
