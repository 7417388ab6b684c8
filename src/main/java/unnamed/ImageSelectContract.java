/*
 * Contracts for choosing local images: the presenter handles selection, folder switching, preview,
 * submit and back, while the view shows images, the selection with its limit, toasts and closing.
 */
package unnamed;

import java.util.List;

//本地图片选择MVP接口
public interface ImageSelectContract {

    //对应V层的接口
    interface ImageSelectView extends BaseView{

        void updateImage(ImageItem item);
        void updateSelection(List<ImageItem> selectedItems, int maxCount);
        void closeActivity();
        void showToast(String toast);
    }

    //P层的接口
    interface ImageSelectPresenter extends BasePresenter{

        void selectImage(ImageItem item, boolean selected);
        void submit();
        void preview();
        void selectBucket(ImageFolder folder);
        void toggleBuckets(boolean visible);
        void onBack();
    }
}
