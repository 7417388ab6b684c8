/*
 * Runs the comment editor. On start it restores a per-user draft keyed by target type, and submit
 * checks that draft, uploads its local images and posts the comment once every image is done.
 * Image state codes drive the flow: uploadImage sets 2 while uploading, success and network images
 * get 0, failures get 1, and updateUploadProgress re-reads every image after each event to choose
 * between sending, reporting failure or showing a byte-based percentage. The submitting flag keeps
 * sendComment from posting twice, and view.setSubmitting(true) is paired with a later false on
 * each failure path and on success.
 */
package unnamed;

import android.text.TextUtils;

import com.netease.bluebox.AppContext;
import com.netease.bluebox.api.ApiService;
import com.netease.bluebox.api.Response;
import com.netease.bluebox.data.ImageFile;
import com.netease.bluebox.domain.model.CommentEditInfo;
import com.netease.bluebox.richeditor.item.RichItemContract;

import java.io.File;
import java.util.Map;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class CommentEditPresenter extends RxPresenter<CommentEditContract.ContractView> implements CommentEditContract.Presenter {

    /**
     * Draft owned by the presenter, created in loadDraft, so submit, saveDraft and hasNoImages
     * need onStartInternal to have run first.
     */
    private CommentEditInfo editInfo;

    private int threadId = -1;
    /**
     * Part of the draft key, and mapped by CommentUtils.toPluralType for createComment.
     */
    private String targetType = "";

    /**
     * Becomes true once a non-empty draft is seen; from then on saveDraft writes or removes the
     * stored draft.
     */
    private boolean hasContent = false;
    private boolean submitting = false;

    public CommentEditPresenter(CommentEditContract.ContractView view, int threadId, String targetType) {
        super(view);
        this.threadId = threadId;
        this.targetType = targetType;
    }

    @Override
    public void onStartInternal() {
        super.onStartInternal();
        loadDraft();
    }

    /**
     * Checks and uploads the presenter's own field this.editInfo; the argument is not read.
     */
    public void submit(CommentEditInfo editInfo) {
        view.setSubmitting(true);
        // Image mappings are refreshed before they are counted, so the checks below see the
        // current content.
        RichTextUtils.refreshImageMappings(this.editInfo);

        // More than one image, or cleaned content that is empty with no images, ends the submit
        // with error code 101 and the submitting state off; otherwise uploading starts.
        if (this.editInfo.imageMappings.size() > 1) {
            view.setSubmitting(false);
            MessageCallback cb = view.getErrorCallback();
            if (cb != null) cb.onCodeMessage(101, "图片数量超过1张，请删除后重试");
        } else if (TextUtils.isEmpty(RichTextUtils.cleanHtml(this.editInfo.content, RichTextUtils.createParagraphWhitelist(), true)) && this.editInfo.imageMappings.isEmpty()) {
            view.setSubmitting(false);
            MessageCallback cb = view.getErrorCallback();
            if (cb != null) cb.onCodeMessage(101, "请输入有效内容");
        } else {
            uploadImages();
        }
    }

    /**
     * The argument only decides whether content has appeared; what gets stored or removed is
     * this.editInfo. For example, typing text stores the draft, and clearing it later removes the
     * key.
     */
    public void saveDraft(CommentEditInfo editInfo) {
        if (!editInfo.isEmpty()) hasContent = true;
        if (hasContent) {
            if (this.editInfo.isEmpty()) {
                PrefCache.removeUserKey(AccountManager.getCurrentUserId(), CommentUtils.commentKey(targetType, "comment"));
            } else {
                PrefCache.putUserObject(AccountManager.getCurrentUserId(), CommentUtils.commentKey(targetType, "comment"), this.editInfo);
            }
        }
    }

    /**
     * Refreshes the mappings first, then reports whether no image remains.
     */
    public boolean hasNoImages() {
        RichTextUtils.refreshImageMappings(editInfo);
        return editInfo.imageMappings.size() < 1;
    }

    /**
     * A draft key holds one slot per target type, shared by all threads of that type.
     */
    private void loadDraft() {
        Object obj = PrefCache.getUserObject(AccountManager.getCurrentUserId(), CommentUtils.commentKey(targetType, "comment"));
        // A stored draft is taken only when it is a CommentEditInfo whose id is negative or equals
        // threadId; a draft saved for thread 5 is ignored when thread 7 opens.
        if (obj != null && obj instanceof CommentEditInfo && (((CommentEditInfo) obj).id < 0 || ((CommentEditInfo) obj).id == threadId)) {
            editInfo = (CommentEditInfo) obj;
            if (!editInfo.isEmpty()) {
                hasContent = true;
            }
        }

        if (editInfo == null) {
            editInfo = new CommentEditInfo();
            editInfo.content = "";
        }

        // Stamping threadId means a draft saved from here is accepted when this thread opens
        // again.
        editInfo.id = threadId;

        view.showEditInfo(editInfo);
    }

    /**
     * Emits each image entry, keeps only those whose URL starts with "file" and uploads each of
     * them. Both the error and completion callbacks run updateUploadProgress, so with no local
     * images the completion alone leads straight to sending.
     */
    private void uploadImages() {
        Observable.from(editInfo.imageMappings.entrySet())
                .filter(new Func1<Map.Entry<String, RichItemContract.ImageEditInfo>, Boolean>() {
            @Override
            public Boolean call(Map.Entry<String, RichItemContract.ImageEditInfo> entry) {
                return isLocalImage(entry);
            }

            public Boolean isLocalImage(Map.Entry<String, RichItemContract.ImageEditInfo> entry) {
                boolean isLocalImage = entry.getValue().data.getUrl().startsWith("file");
                // Network images already have a server URL, so they count as uploaded.
                if(!isLocalImage) entry.getValue().state = 0;//跳过网络图片
                return isLocalImage;
            }
        })
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Map.Entry<String, RichItemContract.ImageEditInfo>>() {
                    @Override
                    public void call(Map.Entry<String, RichItemContract.ImageEditInfo> entry) {
                        onEntry(entry);
                    }

                    public void onEntry(Map.Entry<String, RichItemContract.ImageEditInfo> entry) {
                        uploadImage(entry.getValue());
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        onError(throwable);
                    }

                    public void onError(Throwable e) {
                        updateUploadProgress();
                    }
                }, new Action0() {
                    @Override
                    public void call() {
                        updateUploadProgress();
                    }
                });
    }

    /**
     * Uploads the file at image.path, marking the image as in progress (state 2) before the
     * request starts.
     */
    private void uploadImage(final RichItemContract.ImageEditInfo image) {
        String path = image.path;
        image.state = 2;

        ImageUploadHelper.uploadImage(AppContext.getInstance(), new File(path))
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<ImageUploadHelper.UploadProgress>() {
                    @Override
                    public void call(ImageUploadHelper.UploadProgress progress) {
                        onProgress(progress);
                    }

                    public void onProgress(ImageUploadHelper.UploadProgress progress) {
                        // On done, the server URL replaces the local one and bytesUploaded is set
                        // to the total, so the image counts in full.
                        if (progress.done) {
                            //upload finish and successfully
                            image.state = 0;

                            ((ImageFile) image.data).url = progress.resultUrl;
                            image.bytesUploaded = image.totalBytesSize;
                        } else {
                            image.bytesUploaded = progress.current;
                            image.totalBytesSize = progress.total;
                        }
                        updateUploadProgress();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        onError(throwable);
                    }

                    // The image is marked failed (state 1), and the check below decides whether
                    // every image has now failed.
                    public void onError(Throwable e) {
                        image.state = 1;
                        Logger.error("387 " + e.toString());

                        updateUploadProgress();
                    }
                }, new Action0() {
                    @Override
                    public void call() {
                        updateUploadProgress();
                    }
                });
    }

    /**
     * Sums bytes over all images. isUploaded stays true only when every image has state 0, and
     * also when there are no images. isAllFailed turns false as soon as any image is pending (-1)
     * or uploading (2). For example, one image at 0 and one at 1 gives the failure message. One at
     * 2 with 300 of 1000 bytes plus one at 0 with 500 of 500 shows 800 / 1500 × 100 ≈ 53.3.
     */
    private void updateUploadProgress() {
        boolean isUploaded = true;
        boolean isAllFailed = true;

        int totalBytesUploaded = 0;
        int totalBytesToUpload = 0;

        for (Map.Entry<String, RichItemContract.ImageEditInfo> entry : editInfo.imageMappings.entrySet()) {
            totalBytesToUpload += entry.getValue().totalBytesSize;
            totalBytesUploaded += entry.getValue().bytesUploaded;

            // States not listed here leave both flags unchanged.
            switch (entry.getValue().state) {
                case -1:
                    isUploaded = false;
                    isAllFailed = false;
                    break;
                case 0:
                    break;
                case 2:
                    isUploaded = false;
                    isAllFailed = false;
                    break;
                case 1:
                    isUploaded = false;
                    break;
            }
        }

        // This can be reached once per upload event; the submitting flag in sendComment stops
        // repeat posts.
        if (isUploaded) {
            sendComment();
        } else if (isAllFailed) {
            if (view != null) {
                view.setSubmitting(false);
                MessageCallback cb = view.getErrorCallback();
                if (cb != null) cb.onCodeMessage(101, "图片上传失败");
            }
        } else {
            if (view != null) {
                // The log shows -1 when no byte totals are known yet, while the view gets 0.
                Logger.debug("percent=" + (totalBytesToUpload > 0 ? totalBytesUploaded * 1f / totalBytesToUpload * 100 : -1), new Object[0]);
                view.showUploadProgress(totalBytesToUpload > 0 ? totalBytesUploaded * 1f / totalBytesToUpload * 100 : 0);
            }
        }
    }

    /**
     * Image tokens are encoded and the content is cleaned in place before posting. On failure
     * decodeImageTokens restores the tokens so the draft can be edited again; the cleaned HTML
     * stays.
     */
    private void sendComment() {
        if (submitting) return;
        RichTextUtils.encodeImageTokens(editInfo);

        editInfo.content = RichTextUtils.cleanHtml(editInfo.content, RichTextUtils.createParagraphWhitelist(), true);

        submitting = true;
        // Unknown target types map to an empty type segment.
        Subscription s = ApiService.getInstance().commentSource.createComment(CommentUtils.toPluralType(targetType), threadId, editInfo)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Response>() {
                    @Override
                    public void call(Response response) {
                        onSent(response);
                    }

                    public void onSent(Response response) {
                        submitting = false;
                        onSendSuccess();
                    }
                }, new WeakErrorForwarder(101, view != null ? view.getErrorCallback() : null) {
                    @Override
                    public void onCode(int code) {
                        super.onCode(code);
                        RichTextUtils.decodeImageTokens(editInfo);
                        submitting = false;
                        if (view != null) view.setSubmitting(false);
                    }
                });
        subscriptions.add(s);
    }

    /**
     * Ends the submitting state and clears the editor input.
     */
    private void onSendSuccess() {
        if (view != null) {
            view.setSubmitting(false);
        }
        if (view != null) {
            view.clearInput();
        }
    }
}
