/*
 * Defines how an image editor screen and its upload presenter talk to each other. The presenter
 * keeps one ImageUploadState per local image and exposes it to the view by position. The view is
 * told about upload progress, success and failure, keyed by the image's local path.
 */
package unnamed;

import com.netease.bluebox.data.ImageFile;
import com.netease.bluebox.domain.model.RichEditInfo;

public interface ImageEditContract {
    class ImageUploadState {
        public ImageFile imageFile;
        public String path;
        public String url;
        public Boolean exists = false;
        public int degree = 0;
        public int bytesUploaded = 0;
        public int totalBytesSize = 0;
        // -1 waiting, 3 queued, 2 uploading, 1 failed
        public int state = -1;
        public String errorMessage = "";
    }
    interface ImageEditorPresenter extends BasePresenter {
        String insertLocalImage(String localImagePath, int degree, int height, int width);
        void removeUnusedImages(RichEditInfo data);
        void retryImage(String url);
        boolean hasNoImages();
        int getCount();
        ImageUploadState getImageInfo(int index);
        boolean hasPendingUploads();
        void markUsedImages(String mContent);
    }
    interface ImageEditorView extends BaseView<ImageEditorPresenter> {
        void onUploadSuccess(String localImagePath, ImageFile photo);
        void onUploadFailed(String localImagePath);
        void onUploadProgress(String localImagePath, int bytesUploaded, int totalBytesSize);
    }
}
