/*
 * Keeps the searched text from construction and passes it unchanged to the API's role query on
 * every load; no scheduler is set here, so the caller chooses threads.
 */
package unnamed;

import com.netease.bluebox.api.ApiService;
import com.netease.ypw.android.business.data.dto.ResponseList;

import rx.Observable;

/**
 * The game roles whose name or id matches the searched text.
 */
public class RoleSearchSource implements SimpleDataSource<ResponseList<GameRole>> {

    private final String name;

    public RoleSearchSource(String name) {
        this.name = name;
    }

    @Override
    public Observable<ResponseList<GameRole>> load() {
        return ApiService.getInstance().api.queryGameRoles(name);
    }
}
