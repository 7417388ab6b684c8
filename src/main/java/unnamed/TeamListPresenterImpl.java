/*
 * When the presenter starts, loads two team lists for the view: a paged list of the user's teams
 * and a one-shot list of official teams. loadTeams asks for 18 teams from offset and hands each
 * page to appendTeams. It then moves offset to the server's next cursor, or to -1 once the server
 * reports the end. The official list goes to showTeams, which gets an empty list on any error.
 */
package unnamed;

import com.netease.bluebox.api.ApiService;
import com.netease.bluebox.api.ListResponse;

import java.util.ArrayList;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class TeamListPresenterImpl extends RxPresenter<TeamListContract.TeamListView>
    implements TeamListContract.TeamListPresenter {

    /**
     * Paging cursor: 0 means the first page, -1 is set once the server reports no more pages, and
     * otherwise it holds meta.next.offset from the last reply.
     */
    private int offset = 0;
    private boolean finished = false;

    public TeamListPresenterImpl(TeamListContract.TeamListView view) {
        super(view);
        this.view.setPresenter(this);
    }

    @Override
    public void onStartInternal() {
        super.onStartInternal();
        loadTeams(true);
        loadOfficialTeams();
    }

    public void loadOfficialTeams() {
        ApiService.getInstance().api.getOfficialTeamList()
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<ListResponse<ForumInfo>>() {
                    @Override
                    public void call(ListResponse<ForumInfo> teamListResponse) {
                        handleTeams(teamListResponse);
                    }

                    public void handleTeams(ListResponse<ForumInfo> response){
                        view.showTeams(response.data);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        handleError(throwable);
                    }

                    public void handleError(Throwable error) {
                        view.showTeams(new ArrayList<ForumInfo>());
                    }
                });
    }

    @Override
    public void loadTeams(boolean refresh) {
        if(refresh) {
            // Only a refresh rewinds, and a non-refresh call continues from the cursor left by the
            // previous page.
            offset = 0;
        }
        ApiService.getInstance().api.getMyTeamList(offset, 18)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<ListResponse<ForumInfo>>() {
                    @Override
                    public void call(ListResponse<ForumInfo> teamListResponse) {
                        handlePage(teamListResponse);
                    }

                    public void handlePage(ListResponse<ForumInfo> response) {
                        finished = response.isFinish();
                        // offset is read here before it is advanced below, so offset==0 marks the
                        // reply as a first page that replaces the list rather than extending it.
                        view.appendTeams(response.data,offset==0,finished);
                        if(finished) {
                            offset = -1;
                        } else if(response.meta!=null && response.meta.next!=null) {
                            offset = response.meta.next.offset;
                        }
                        view.setNoMore(finished);
                    }
                },new WeakErrorForwarder(8,
                        view!=null?view.getErrorHandler():null){
                    @Override
                    public void onCode(int code) {
                        super.onCode(code);
                        // Re-sends the last known end-of-list state to the view after a failed
                        // page, leaving finished unchanged.
                        TeamListPresenterImpl.this.view.setNoMore(finished);
                    }
                });
    }



}
