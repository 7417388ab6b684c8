/*
 * Serializes image uploads: addImage queues a file, and only one upload observable runs at a time.
 * Each success or failure calls uploadNext, which starts the next file. The upload runs on the io
 * scheduler and its results come back on the main thread, which is where the queue and the
 * uploading flag are read and changed. Each subscription goes into the presenter's shared
 * subscriptions.
 */
package unnamed;

import com.netease.bluebox.AppContext;
import com.netease.bluebox.data.ImageFile;

import java.io.File;
import java.util.LinkedList;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Upload queue of local images: the files are sent one at a time to the file service, and each
 * result is reported to the view under the image's "file://" uri.
 */
public class ListPresenter extends RxPresenter<ListContract.View> implements ListContract.Presenter {
    private final LinkedList<PendingImage> queue = new LinkedList<>();
    private boolean uploading = false;

    public ListPresenter(ListContract.View view) {
        super(view);
        view.setPresenter(this);
    }

    /**
     * True while a file is being sent or more are waiting; it is already false when the view hears
     * about the last file of the queue.
     */
    public boolean isUploading() {
        return uploading;
    }

    public void addImage(String path, String cacheKey, int width, int height) {
        queue.add(new PendingImage(path, width, height));
        // Starts the chain only when idle; otherwise the running upload's callback picks up the
        // new item through uploadNext.
        if (!uploading) {
            uploadNext();
        }
    }

    private void uploadNext() {
        final PendingImage image = queue.poll();
        // An empty queue ends the chain and marks the presenter idle.
        if (image == null) {
            uploading = false;
            return;
        }
        uploading = true;
        final String key = "file://" + image.path;
        subscriptions.add(ImageUploadHelper.uploadImage(AppContext.getInstance(), new File(image.path))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<ImageUploadHelper.UploadProgress>() {
                    @Override
                    public void call(ImageUploadHelper.UploadProgress progress) {
                        // Progress events before the last one only update the view. The final
                        // ImageFile takes its size from the queued record, not from the service.
                        if (!progress.done) {
                            view.onProgress(key, progress.current, progress.total);
                            return;
                        }
                        ImageFile file = new ImageFile();
                        file.url = progress.resultUrl;
                        file.width = image.width;
                        file.height = image.height;
                        // The flag is set before the view callback so the view sees false after
                        // the last file; uploadNext then sets it again from the queue.
                        uploading = !queue.isEmpty();
                        view.onUploadSuccess(key, file);
                        uploadNext();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        Logger.error("album upload failed: " + throwable);
                        uploading = !queue.isEmpty();
                        view.onUploadFail(key);
                        // A failure does not stop the queue; the next file is still sent.
                        uploadNext();
                    }
                }));
    }

    /**
     * Holds what the upload needs later: the path for the file and the key, and the size for the
     * resulting ImageFile.
     */
    static class PendingImage {
        String path;
        int width;
        int height;

        PendingImage(String path, int width, int height) {
            this.path = path;
            this.width = width;
            this.height = height;
        }
    }
}
