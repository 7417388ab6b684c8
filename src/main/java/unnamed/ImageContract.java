package unnamed;

import com.netease.bluebox.data.ImageFile;

import java.util.List;

/**
 * Contract between the album screen and the presenter that loads, adds to and deletes from a
 * user's album.
 */
public interface ImageContract {
    interface Presenter extends BasePresenter {
    }

    interface View extends BaseView {
        void showImages(List<ImageFile> images);

        void onDeleteSuccess();

        /**
         * Called when every uploaded image waiting to be added to the album has been handled.
         */
        void onUploadFinished();

        AlbumPresenter getAlbumPresenter();

        void setLoading(boolean loading);
    }
}
