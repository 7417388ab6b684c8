/*
 * Fetches the thread-creation settings for one group, keeps them in config and pushes them to the
 * view. loadConfig starts requestConfig, whose result is stored on the main thread and announced
 * through onConfigLoaded. After that, setType and refreshView re-render using the stored settings
 * and the chosen type. The requesting flag is cleared on both success and error, and it stops a
 * second fetch from starting while one is in flight.
 */
package unnamed;

import com.netease.bluebox.api.ApiService;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class CreateThreadPresenterImpl extends RxPresenter<ThreadEditContract.ContractView>
    implements ThreadEditContract.Presenter {
    private int groupId = -1;
    /**
     * Stays null until the first successful fetch, and refreshView draws nothing before then.
     */
    private CycleInfo config = null;
    private int selectedType = 0;
    private boolean requesting = false;

    public CreateThreadPresenterImpl(ThreadEditContract.ContractView view, int groupId) {
        super(view);
        this.groupId = groupId;
    }

    @Override
    public void loadConfig() {
        MessageCallback errorHandler = null;
        if(view!=null) {
            errorHandler = view.getErrorHandler();
        }
        requestConfig(errorHandler);
    }

    @Override
    public void setType(int type) {
        selectedType = type;
        refreshView();
    }

    public void refreshView() {
        if(view==null) return;
        if(config==null) return;
        view.showConfig(groupId,selectedType,config.lifespan,config.turningPoint);
    }

    private void requestConfig(MessageCallback errorHandler){
        // A call made while a fetch is pending is dropped, not queued.
        if(requesting) return;
        requesting = true;
        Subscription s = ApiService.getInstance().threadSource.getCreateThreadConfig()
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<CycleInfo>() {
                    @Override
                    public void call(CycleInfo cycleInfo) {
                        handleConfig(cycleInfo);
                    }

                    public void handleConfig(CycleInfo info) {
                        requesting = false;
                        config = info;
                        notifyConfigLoaded();
                    }
                },new WeakErrorForwarder(1, errorHandler){
                    @Override
                    public void onCode(int code) {
                        super.onCode(code);
                        // Without this reset, a failed fetch would block every later loadConfig
                        // call.
                        requesting = false;
                    }
                });
        subscriptions.add(s);
    }

    private void notifyConfigLoaded(){
        if(view==null) return;
        view.onConfigLoaded();
    }
}
