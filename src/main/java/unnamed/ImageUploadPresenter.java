package unnamed;

import com.netease.bluebox.AppContext;
import com.netease.bluebox.data.ImageFile;
import com.netease.bluebox.domain.model.RichEditInfo;

import java.io.File;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.exceptions.MissingBackpressureException;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

public class ImageUploadPresenter extends RxPresenter<ImageEditContract.ImageEditorView>  implements ImageEditContract.ImageEditorPresenter {
    Map<String, ImageEditContract.ImageUploadState> imageInfos = new LinkedHashMap<>();
    /**
     * Counts uploads that have started and not finished; uploadImage increments it, and it is
     * decremented once on success or once on error.
     */
    AtomicInteger uploadingCount=new AtomicInteger(0);
    public ImageUploadPresenter(ImageEditContract.ImageEditorView view) {
        super(view);
        // Registers itself with the view so the view can call back into the presenter.
        this.view.setPresenter(this);
    }

    @Override
    public String insertLocalImage(String localImagePath, int degree, int height, int width) {
        File f = new File(localImagePath);
        String imagePath = "";
        if (f.exists()) {
            imagePath = "file://" + localImagePath;

            ImageFile img = new ImageFile();
            img.url = imagePath;
            // For 90 and 270 the given height and width are stored as passed; for 0, 180 and any
            // other value they are swapped, e.g. degree 0 with height 300 and width 400 stores
            // width 300 and height 400.
            switch (degree) {
                case 90:
                case 270:
                    img.height = height;
                    img.width = width;
                    break;
                case 0:
                case 180:
                default:
                    img.width = height;
                    img.height = width;
                    break;
            }
            ImageEditContract.ImageUploadState info = new ImageEditContract.ImageUploadState();
            info.imageFile = img;
            info.degree = degree;
            info.url = imagePath;
            info.path = localImagePath;
            info.exists = false;
            info.state = -1;
            // Inserting the same path again keeps the existing entry and its state, and starts no
            // new upload pass.
            if(!imageInfos.containsKey(imagePath)){
                imageInfos.put(imagePath, info);
                uploadPendingImages();
            }
        }
        return imagePath;
    }

    public void removeImageInfo(String imagePath) {
        imageInfos.remove(imagePath);
    }

    @Override
    public void retryImage(String imagePath) {
        ImageEditContract.ImageUploadState image = imageInfos.get(imagePath);
        // Only failed entries (state 1) are reset to waiting; queued or uploading entries and
        // unknown URLs are ignored.
        if (image != null && image.state == 1){
            image.state = -1;
            continueUploads();
        }
    }
    @Override
    public void removeUnusedImages(RichEditInfo data) {
        // Removes every image still tracked here from the editor data's mappings and HTML, then
        // forgets all of them, including images that are still uploading.
        RichTextUtils.removeImages(data,imageInfos.keySet());
        imageInfos.clear();
    }

    @Override
    public int getCount() {
        return imageInfos.size();
    }

    @Override
    public void markUsedImages(String mContent) {
        // All exists flags are cleared first, so only images whose src appears in the current
        // content survive.
        for (Map.Entry<String, ImageEditContract.ImageUploadState> entry : imageInfos.entrySet()) {
            entry.getValue().exists = false;
        }
        String prefix = "<root>";
        String suffix = "</root>";
        // Wrapping the fragment in a root element lets jsoup parse it as one tree; img src values
        // must equal the map keys exactly to count.
        Element root = Jsoup.parse(prefix + mContent + suffix).select("root").first();
        for (Element e : root.select("img")) {
            String url = e.attr("src");
            if (imageInfos.containsKey(url)) {
                imageInfos.get(url).exists = true;
            } else {
                Logger.error("can't find: " + url);
            }
        }
        //已删除未上传的图片
        ArrayList<String> removeList = new ArrayList<>();
        // Keys are collected first and removed afterwards, because removing from the map while
        // iterating its entry set would throw ConcurrentModificationException.
        for (Map.Entry<String, ImageEditContract.ImageUploadState> entry : imageInfos.entrySet()) {
            if (!entry.getValue().exists) {
                removeList.add(entry.getKey());
            }
        }
        for (String key : removeList) {
            imageInfos.remove(key);
        }
    }

    private void uploadPendingImages() {
        // Runs synchronously on the calling thread, so each matching entry reaches the subscriber
        // before the next entry is filtered.
        Observable.from(imageInfos.entrySet())
                .filter(new Func1<Map.Entry<String, ImageEditContract.ImageUploadState>, Boolean>() {
                    @Override
                    public Boolean call(Map.Entry<String, ImageEditContract.ImageUploadState> entry) {
                        // Only entries whose current URL starts with "file" qualify; waiting (-1)
                        // and queued (3) entries are marked queued and emitted, while uploading
                        // and failed entries are skipped.
                        boolean isLocal = entry.getValue().imageFile.getUrl().startsWith("file");
                        if (isLocal) {
                            switch (entry.getValue().state) {
                                case -1:
                                case 3:
                                    entry.getValue().state = 3;
                                    return true;
                            }
                        }
                        return false;
                    }
                })
                .subscribe(new Action1<Map.Entry<String, ImageEditContract.ImageUploadState>>() {
                    @Override
                    public void call(Map.Entry<String, ImageEditContract.ImageUploadState> entry) {
                        // Starts an upload only while fewer than ImageUploadHelper.maxRetries are
                        // running; entries skipped here stay queued (3) and a later pass picks
                        // them up.
                        if(uploadingCount.get()<ImageUploadHelper.maxRetries)
                            uploadImage(entry.getValue());
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // An error in the pass itself is logged and another pass is attempted.
                        Logger.error("347 " + throwable.toString());
                        continueUploads();
                    }
                });
    }

    private void uploadImage(final ImageEditContract.ImageUploadState image) {
        // Only queued entries start, so an entry that is already uploading or has failed is never
        // started twice.
        if (image.state == 3) {
            Logger.debug("uploadImage start:" + image.path);
            image.state = 2;
            File file = new File(image.path);
            // The slot is counted before subscribing, so it is taken before any progress event
            // arrives.
            uploadingCount.getAndIncrement();
            // The upload runs on the IO scheduler, and every callback is delivered on the Android
            // main thread, where the map and the view are touched.
            ImageUploadHelper.uploadImage(AppContext.getInstance(), file)
                    .subscribeOn(Schedulers.io())
                    .unsubscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<ImageUploadHelper.UploadProgress>() {
                        @Override
                        public void call(ImageUploadHelper.UploadProgress uploadProgress) {
                            // On completion the file URL is replaced by the server's URL, the
                            // entry is removed by its local key, and the view gets that local key
                            // together with the updated ImageFile.
                            if (uploadProgress.done) {
                                image.imageFile.url = uploadProgress.resultUrl;
                                image.bytesUploaded = image.totalBytesSize;
                                imageInfos.remove(image.url);
                                view.onUploadSuccess(image.url, image.imageFile);
                                uploadingCount.getAndDecrement();
                                Logger.debug("upload success:" + image.imageFile.url);
                            } else {
                                // Progress events only record and forward byte counts; the running
                                // counter is unchanged.
                                image.bytesUploaded = uploadProgress.current;
                                image.totalBytesSize = uploadProgress.total;
                                Logger.debug("loading num=" + uploadingCount.get());
                                view.onUploadProgress(image.url, image.bytesUploaded, image.totalBytesSize);
                            }
                            // Called after every event, including progress, so that freed slots
                            // are refilled promptly.
                            continueUploads();
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            // Every error marks the entry failed, frees its slot and notifies the
                            // view; the error message is chosen by exception type.
                            image.state = 1;
                            uploadingCount.getAndDecrement();
                            if (throwable instanceof HttpHostConnectException) {
                                image.errorMessage = "无法连接服务器，请检查网络";
                            } else if (throwable instanceof ConnectException) {
                                image.errorMessage = "服务器连接失败，请检查网络";
                            } else if (throwable instanceof ConnectTimeoutException) {
                                image.errorMessage = "服务器连接超时，请检查网络";
                            } else if (throwable instanceof UnknownHostException) {
                                image.errorMessage = "服务器解析失败，请检查网络";
                            } else if (throwable instanceof MissingBackpressureException) {
                                // A backpressure error returns the entry to waiting, so the next
                                // pass queues it again without a retry call; errorMessage keeps
                                // its previous value.
                                image.state = -1;
                            } else {
                                image.errorMessage = throwable.getMessage();
                            }
                            Logger.error("upload error:" + throwable.toString());
                            view.onUploadFailed(image.url);
                            continueUploads();
                        }
                    });

        }
    }

    private void continueUploads() {
        // Starts another pass only when a slot is free.
        if(uploadingCount.get()<ImageUploadHelper.maxRetries)
            uploadPendingImages();
    }

    @Override
    public boolean hasNoImages() {
        // True when nothing is tracked, whether every image finished uploading or none was ever
        // added.
        if (imageInfos.isEmpty()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean hasPendingUploads() {
        // Waiting, uploading and queued entries count as pending; failed entries (state 1) do not,
        // so a map holding only failed images returns false.
        boolean hasNew = false;
        for (Map.Entry<String, ImageEditContract.ImageUploadState> entry : imageInfos.entrySet()) {
            switch (entry.getValue().state) {
                case -1:
                case 2:
                case 3:
                    hasNew = true;
                    break;
            }
        }
        return hasNew;
    }

    @Override
    public ImageEditContract.ImageUploadState getImageInfo(int position) {
        // Walks the map in insertion order to reach the position-th entry; returns null when
        // position is negative or not less than getCount().
        int count = 0;
        for (Map.Entry<String, ImageEditContract.ImageUploadState> entry : imageInfos.entrySet()) {
            if(count==position)
                return entry.getValue();
            count++;
        }
        return null;
    }
}
