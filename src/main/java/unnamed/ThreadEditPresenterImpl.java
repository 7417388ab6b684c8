/*
 * Drives the thread editor in two modes: mode 1 starts from a cached draft or a fresh one, and
 * mode 2 fetches an existing thread's edit data from the server. Starting the presenter shows the
 * loading state, then fills the editor with the draft through showEditInfo. submit may join the
 * target group first, then prepareSubmit checks the image count. When no image mapping points at a
 * local file, it creates or updates the thread, and the new id reaches the view through setStatus.
 * itemManager converts the draft with dispatchEdit at each of these steps.
 */
package unnamed;

import android.text.TextUtils;

import com.netease.bluebox.api.ApiService;
import com.netease.bluebox.api.Response;
import com.netease.bluebox.domain.model.ThreadEditInfo;
import com.netease.bluebox.richeditor.item.RichItemContract;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class ThreadEditPresenterImpl extends RxPresenter<ThreadEditorContract.ThreadEditView>
        implements ThreadEditorContract.ThreadEditPresenter {

    private ThreadEditInfo draft;
    /**
     * 1 creates a new thread and 2 edits one; any other value leaves the editor in its loading
     * state and never submits.
     */
    private int mode = 1;
    private int groupId = -1;
    private boolean addToGroup = false;
    private int threadId = 0;
    private int threadType = 0;
    private boolean loadingEdit = false;
    /**
     * Set while a create or update request is in flight, and createThread and updateThread return
     * early while it is set.
     */
    private AtomicBoolean saving = new AtomicBoolean(false);
    private ArrayList<Integer> lifeOptions;
    private RichItemRegistry itemManager;
    /**
     * Set by a successful create or update; submitThread skips sending while it is true, but
     * submit clears it first.
     */
    private boolean published = false;
    private boolean groupAdding = false;

    public ThreadEditPresenterImpl(ThreadEditorContract.ThreadEditView view, int mode,
                                   int threadId, int groupId, int threadType, ArrayList<Integer> lifeOptions) {
        super(view);
        this.view.setPresenter(this);
        this.mode = mode;
        this.threadId = threadId;
        this.groupId = groupId;
        this.threadType = threadType;
        this.lifeOptions = lifeOptions;
        registerItems();
    }

    public void setGroupTarget(int groupId, boolean addGroup) {
        this.groupId = groupId;
        this.addToGroup = addGroup;
    }

    public void initEditor() {
        if(view!=null) {
            // In mode 1 the loading state ends at once inside loadDraft. In mode 2 it ends only
            // when the server reply arrives, and it stays on if the fetch fails.
            view.setLoading(true);
        }
        switch (mode) {
            case 1:
                loadDraft();
                break;
            case 2:
                loadEdit();
                break;
        }
    }

    /**
     * Eleven handlers are registered under keys 0 to 10 before buildIndex is called; key 8 is
     * added ahead of 6 and 7, so insertion order differs from key order.
     */
    void registerItems() {
        itemManager = new RichItemRegistry();
        itemManager.addItem(0, new UserAtItem());
        itemManager.addItem(1, new GameAtItem());
        itemManager.addItem(2, new BoldItem());
        itemManager.addItem(3, new StrikeThroughItem());
        itemManager.addItem(4, new TextItem());
        itemManager.addItem(5, new RichImageItem());
        itemManager.addItem(8, new HrItem());
        itemManager.addItem(6, new HeadingOneItem());
        itemManager.addItem(7, new HeadingTwoItem());
        itemManager.addItem(9, new ItalicItem());
        itemManager.addItem(10, new BlockquoteItem());
        itemManager.buildIndex();
    }

    public void submit() {
        // Each submit starts with published cleared, so submitThread will send even after an
        // earlier success.
        published = false;
        if(view!=null) {
            view.setSubmitEnabled(true);
        }
        // With addToGroup set, the group join request must succeed before prepareSubmit runs; if
        // it fails, nothing is submitted.
        if(addToGroup) {
            addToGroup();
        } else {
            prepareSubmit();
        }
    }

    /**
     * Drafts are cached per user under ThreadUtils.threadKey(threadType), which is the same key
     * loadDraft reads; for example, type 1 maps to thread_1.
     */
    @Override
    public void saveDraft(ThreadEditInfo info) {
        //判断内容是否完全空了
        if(info.isEmpty()) {
            // An empty draft removes the cached entry instead of storing an empty object, so the
            // next loadDraft starts fresh.
            PrefCache.removeUserKey(AccountManager.getCurrentUserId(),ThreadUtils.threadKey(threadType));
        } else {
            PrefCache.putUserObject(AccountManager.getCurrentUserId(),ThreadUtils.threadKey(threadType),info);
        }
    }

    @Override
    public RichItemRegistry getItemManager() {
        return itemManager;
    }


    private void addToGroup(){
        // Repeated submits made while the join request is pending are dropped.
        if(groupAdding) return;
        groupAdding = true;
        Subscription s = ApiService.getInstance().threadSource.addGroup(groupId,new ItemDescription())
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Response>() {
                    @Override
                    public void call(Response response) {
                        handleGroupAdded(response);
                    }

                    // prepareSubmit runs whatever the Response says; only errors routed to the
                    // forwarder stop the submit.
                    public void handleGroupAdded(Response response) {
                        groupAdding = false;
                        prepareSubmit();
                    }
                },new WeakErrorForwarder(
                        9,
                        view!=null?view.getErrorHandler():null
                ) {
                    @Override
                    public void onCode(int code) {
                        super.onCode(code);
                        groupAdding = false;
                    }
                });
        subscriptions.add(s);
    }

    private void prepareSubmit(){
        // draft must already be loaded by initEditor, because it is null before that.
        itemManager.dispatchEdit(6, draft);
        // The limit is more than 30 mappings: 30 passes, while 31 sends setSubmitEnabled(false)
        // and reports code 3.
        if(draft.imageMappings.size() > 30) {
            if (view != null) {
                view.setSubmitEnabled(false);
                MessageCallback errorHandler = view.getErrorHandler();
                if (errorHandler != null) {
                    errorHandler.onCodeMessage(3, "图片数量超过30张，请删除后重试");
                }
            }
            return;
        }
        // If any mapping URL still starts with file, this returns without sending and without
        // telling the view.
        if(!hasLocalImage()) {
            submitThread();
        }
    }

    @Override
    public void onStartInternal() {
        super.onStartInternal();
        initEditor();
    }

    private void loadDraft() {
        // Anything cached under the key that is not a ThreadEditInfo is ignored.
        Object o = PrefCache.getUserObject(AccountManager.getCurrentUserId(),ThreadUtils.threadKey(threadType));
        if(o!=null && o instanceof ThreadEditInfo) {
            draft = (ThreadEditInfo) o;
        }
        // A draft already held from an earlier start is kept when the cache is empty.
        if(draft==null) {
            draft = new ThreadEditInfo();
            draft.id = 0;
            draft.type = threadType;
            draft.title = "";
            draft.content = "";
            // The default life is 3600 unless lifeOptions has entries, in which case the first
            // option wins; for example, [7200, 86400] gives 7200.
            draft.life = 3600;
            if(!CommonUtils.isListEmpty(lifeOptions)) {
                draft.life = lifeOptions.get(0);
            }
        }
        showEditor();
    }

    private void loadEdit() {
        // Concurrent fetches are dropped, and the flag is cleared on both success and error.
        if(loadingEdit) return;
        loadingEdit = true;
        Subscription s = ApiService.getInstance().threadSource.getEditInfo(threadId)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<ThreadEditInfo>() {
                               @Override
                               public void call(ThreadEditInfo editInfo) {
                                   handleEdit(editInfo);
                               }

                               public void handleEdit(ThreadEditInfo editInfo) {
                                   loadingEdit = false;
                                   draft = editInfo;
                                   // Key 2 is dispatched to the fetched data before it is shown;
                                   // the same key is dispatched again after a failed or rejected
                                   // submit.
                                   itemManager.dispatchEdit(2, draft);
                                   showEditor();
                               }
                           },
                        new WeakErrorForwarder(
                                2, view != null ? view.getErrorHandler() : null) {
                            @Override
                            public void onCode(int code) {
                                super.onCode(code);
                                loadingEdit = false;
                            }
                        });
        subscriptions.add(s);
    }

    private void showEditor(){
        if(view!=null) {
            view.setLoading(false);
        }
        if(view!=null) {
            view.showEditInfo(draft);
        }
    }

    private void createThread(){
        if(saving.get()) return;
        // Keys 6 and 3 are dispatched, then the HTML is cleaned with the full whitelist; content
        // that is empty afterwards is rejected with code 3.
        itemManager.dispatchEdit(6, draft);
        itemManager.dispatchEdit(3, draft);
        draft.content = RichTextUtils.cleanHtml(draft.content,RichTextUtils.createFullWhitelist(),true);
        if(TextUtils.isEmpty(draft.content)) {
            view.setSubmitEnabled(false);
            MessageCallback errorHandler = view.getErrorHandler();
            if(errorHandler!=null) {
                errorHandler.onCodeMessage(3, "请输入有效内容");
            }
            return;
        } else if(draft.images.size() > 30) {
            itemManager.dispatchEdit(2, draft);
            if(view!=null) {
                view.setSubmitEnabled(false);
                MessageCallback errorHandler = view.getErrorHandler();
                if(errorHandler!=null) {
                    errorHandler.onCodeMessage(3, "图片数量超过30张，请删除后重试");
                }
            }
            return;
        }
        // saving is set only after validation, so a rejected draft never blocks a later attempt.
        saving.getAndSet(true);
        Observable<IdentifiedItem> observable = null;
        // A groupId of -1 creates the thread through createThread with threadId; any other value
        // posts into that group with createGroupThread.
        if(groupId==-1) {
            observable = ApiService.getInstance().threadSource.createThread(threadId,draft);
        } else {
            observable = ApiService.getInstance().threadSource.createGroupThread(groupId,draft);
        }
        Subscription s = observable.subscribeOn(Schedulers.io())
            .unsubscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Action1<IdentifiedItem>() {
                           @Override
                           public void call(IdentifiedItem item) {
                               handleCreated(item);
                           }

                           public void handleCreated(IdentifiedItem item) {
                               saving.getAndSet(false);
                               published = true;
                               showStatus(item.id);
                           }
                       },
                new WeakErrorForwarder(
                        3,
                        view != null ? view.getErrorHandler() : null
                ) {
                    @Override
                    public void onCode(int code) {
                        super.onCode(code);
                        // On failure, key 2 is dispatched to the draft, saving is released, and
                        // the view gets setSubmitEnabled(false), the same call made after
                        // validation errors.
                        itemManager.dispatchEdit(2, draft);
                        saving.getAndSet(false);
                        if(ThreadEditPresenterImpl.this.view != null) {
                            ThreadEditPresenterImpl.this.view.setSubmitEnabled(false);
                        }
                    }
                });
        subscriptions.add(s);
    }

    private void updateThread(){
        // Uses the same validation as createThread; the request always targets threadId, and the
        // failure code is 5 rather than 3.
        if(saving.get()) return;
        itemManager.dispatchEdit(6, draft);
        itemManager.dispatchEdit(3, draft);
        draft.content = RichTextUtils.cleanHtml(draft.content,RichTextUtils.createFullWhitelist(),true);
        if(TextUtils.isEmpty(draft.content)) {
            view.setSubmitEnabled(false);
            MessageCallback errorHandler = view.getErrorHandler();
            if(errorHandler!=null) {
                errorHandler.onCodeMessage(3, "请输入有效内容");
            }
            return;
        } else if(draft.images.size() > 30){
            itemManager.dispatchEdit(2, draft);
            if(view != null) {
                view.setSubmitEnabled(false);
                MessageCallback errorHandler = view.getErrorHandler();
                if(errorHandler!=null) {
                    errorHandler.onCodeMessage(3, "图片数量超过30张，请删除后重试");
                }
            }
            return;
        }
        saving.getAndSet(true);
        Observable<IdentifiedItem> observable = ApiService.getInstance().threadSource.updateThread(threadId,draft);
        Subscription s = observable.subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<IdentifiedItem>() {
                    @Override
                    public void call(IdentifiedItem item) {
                        handleUpdated(item);
                    }

                    public void handleUpdated(IdentifiedItem item) {
                        published = true;
                        saving.getAndSet(false);
                        showStatus(item.id);
                    }
                },
                new WeakErrorForwarder(
                        5,
                        view != null ? view.getErrorHandler() : null
                ) {
                    @Override
                    public void onCode(int code) {
                        super.onCode(code);
                        itemManager.dispatchEdit(2, draft);
                        saving.getAndSet(false);
                        if(ThreadEditPresenterImpl.this.view != null) {
                            ThreadEditPresenterImpl.this.view.setSubmitEnabled(false);
                        }
                    }
                });
        subscriptions.add(s);
    }

    /**
     * setSubmitEnabled(false) is sent before setStatus hands the new thread id to the view.
     */
    private void showStatus(int id) {
        if(view!=null) {
            view.setSubmitEnabled(false);
        }
        if(view!=null) {
            view.setStatus(id);
        }
    }

    /**
     * Returns true if at least one mapping's URL starts with file; an empty map returns false
     * without looping.
     */
    private boolean hasLocalImage(){
        if (!draft.imageMappings.isEmpty()) {
            boolean localImage = false;
            for (Map.Entry<String, RichItemContract.ImageEditInfo> entry:draft.imageMappings.entrySet()) {
                if(entry.getValue().data.getUrl().startsWith("file")) {
                    localImage = true;
                }
            }
            return localImage;
        } else {
            return false;
        }
    }
    /**
     * Guarded by published, then routed by mode: 1 creates, 2 updates, and any other value does
     * nothing.
     */
    private void submitThread() {
        if(published) return;
        switch (mode) {
            case 1:
                createThread();
                break;
            case 2:
                updateThread();
                break;
        }
    }
}
