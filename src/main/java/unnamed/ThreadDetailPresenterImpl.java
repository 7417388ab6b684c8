/*
 * When the presenter starts, loads one thread by id and sort key and cleans its HTML. The thread
 * is shown only if its permission bits include FLAG_256; otherwise the view's error handler gets
 * code 2 with a message. The same presenter deletes, tops and untops the thread, and applies life
 * changes reported through onLifeChanged. loadThread and deleteThread share the loading flag, so
 * either one blocks the other. topThread and untopThread share topping in the same way, and each
 * flag is reset on both success and error.
 */
package unnamed;

import com.netease.bluebox.api.ApiService;
import com.netease.bluebox.api.Response;
import com.netease.bluebox.domain.model.ThreadInfo;
import com.netease.bluebox.domain.model.ThreadLifeInfo;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class ThreadDetailPresenterImpl extends RxPresenter<ThreadDetailContract.ThreadDetailView>
    implements ThreadDetailContract.ThreadDetailPresenter, ThreadLifeContract.ThreadLifeListener {
    /**
     * Null until the first load succeeds; before then getThread returns null and hasPermission
     * returns false.
     */
    private ThreadInfo thread;
    private int threadId = 0;
    private boolean loading = false;
    private String sortKey;
    private ThreadDetailContract.ThreadRefreshListener listener;
    /**
     * Optional and set through setLifePresenter; it receives the thread's life only if it is set
     * before a load finishes.
     */
    private ThreadLifeContract.ThreadLifePresenter lifePresenter;
    /**
     * Guards topThread and untopThread together, so a top and an untop never run at the same time.
     */
    boolean topping = false;

    public ThreadDetailPresenterImpl(ThreadDetailContract.ThreadDetailView view,ThreadDetailContract.ThreadRefreshListener refreshListener,
                                     int threadId, String sortKey) {
        super(view);
        this.threadId = threadId;
        listener = refreshListener;
        this.sortKey = sortKey;
    }

    public void setLifePresenter(ThreadLifeContract.ThreadLifePresenter presenter) {
        lifePresenter = presenter;
    }

    @Override
    public void onStartInternal() {
        super.onStartInternal();
        loadThread();
    }

    public void loadThread() {
        if(loading) return;
        loading = true;
        Subscription s = ApiService.getInstance().threadSource.getThread(threadId,sortKey)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<ThreadInfo>() {
                    @Override
                    public void call(ThreadInfo info) {
                        onThreadLoaded(info);
                    }

                    public void onThreadLoaded(ThreadInfo info){
                        loading = false;
                        thread = info;
                        // Content is run through the full whitelist before the life presenter or
                        // the view sees it.
                        thread.setContent(RichTextUtils.cleanHtml(thread.getContent(),
                                RichTextUtils.createFullWhitelist(),true));
                        if(hasPermission(Flags.FLAG_256)) {
                            if(lifePresenter!=null) {
                                lifePresenter.setLife(thread.life,false,true);
                            }
                            refreshThreadView();
                        } else {
                            if(view.getErrorHandler()!=null) {
                                view.getErrorHandler().onCodeMessage(2,"不能查看该帖子");
                            }
                        }

                        // The refresh listener fires after every successful load, including one
                        // whose permission check failed.
                        if(listener!=null) {
                            listener.onRefresh();
                        }
                    }
                },new WeakErrorForwarder(2,
                        view!=null?view.getErrorHandler():null){
                    @Override
                    public void onCode(int code) {
                        super.onCode(code);
                        // Resetting on error lets a later loadThread or deleteThread go ahead
                        // after a failure.
                        loading = false;
                    }
                });
        subscriptions.add(s);
    }

    public void deleteThread() {
        // Shares loading with loadThread, so a delete asked for while the thread is loading is
        // dropped, and the reverse is also true.
        if(loading) return;
        loading = true;
        Subscription s = ApiService.getInstance().threadSource.deleteThread(threadId)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Response>() {
                    @Override
                    public void call(Response response) {
                        onDeleteResult(response);
                    }

                    public void onDeleteResult(Response response) {
                        // loading is cleared whatever retCode is, so a rejected delete still
                        // unblocks later loads.
                        loading = false;
                        // The view is told about the deletion only when retCode is 0.
                        if(response.retCode==0) {
                            notifyDeleted();
                        }
                    }
                },new WeakErrorForwarder(4,
                        view!=null?view.getErrorHandler():null){
                    @Override
                    public void onCode(int code) {
                        super.onCode(code);
                        loading = false;
                    }
                });
        subscriptions.add(s);
    }

    public void topThread() {
        if(topping) return;
        topping = true;
        Subscription s = ApiService.getInstance().threadSource.topThread(threadId)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Response>() {
                    @Override
                    public void call(Response response) {
                        onTopResult(response);
                    }

                    public void onTopResult(Response response) {
                        topping = false;
                        // A nonzero retCode only clears topping; isTopped and the view stay as
                        // they were.
                        if(response.retCode==0) {
                            // A successful top needs a loaded thread, because this writes to
                            // thread directly.
                            thread.isTopped = true;
                            if(view!=null){
                                // showThread receives the updated thread before showTopped reports
                                // the change.
                                view.showThread(thread);
                                view.showTopped();
                            }
                        }
                    }
                },new WeakErrorForwarder(10,
                        view!=null?view.getErrorHandler():null){
                    @Override
                    public void onCode(int code) {
                        super.onCode(code);
                        topping = false;
                    }
                });
        subscriptions.add(s);
    }

    public void untopThread() {
        if(topping) return;
        topping = true;
        Subscription s = ApiService.getInstance().threadSource.untopThread(threadId)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Response>() {
                    @Override
                    public void call(Response response) {
                        onUntopResult(response);
                    }

                    public void onUntopResult(Response response) {
                        topping = false;
                        if(response.retCode==0) {
                            thread.isTopped = false;
                            if(view!=null){
                                view.showThread(thread);
                                view.showUntopped();
                            }
                        }
                    }
                },new WeakErrorForwarder(10,
                        view!=null?view.getErrorHandler():null){
                    @Override
                    public void onCode(int code) {
                        super.onCode(code);
                        topping = false;
                    }
                });
        subscriptions.add(s);
    }

    public ThreadInfo getThread() {
        return thread;
    }

    /**
     * Returns false while no thread is loaded; otherwise Flags.hasFlags checks the requested bits
     * against thread.permission.
     */
    public boolean hasPermission(int permission) {
        if(thread==null) return false;
        return Flags.hasFlags(thread.permission,permission);
    }

    private void refreshThreadView(){
        if(view==null) return;
        view.showThread(thread);
    }

    private void notifyDeleted(){
        if(view==null) return;
        view.showDeleted();
    }

    @Override
    public void onLifeChanged(ThreadLifeInfo life) {
        if(thread!=null) {
            thread.life = life;
            thread.lifeType = life.lifeType;
        }
        if(view==null) return;
        view.showThread(thread);
    }
}
