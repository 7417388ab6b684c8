package unnamed;

//本地图片选择MVP接口
public interface ImageSelectContract {

    //对应V层的接口
    interface ImageSelectView extends BaseView{

    }

    //P层的接口
    interface ImageSelectPresenter extends BasePresenter{

        void setCheckable(boolean checkable);
        void refresh();
        void updateItem(ImageItem item, boolean selected);
        void setFolder(ImageFolder folder);
        void showLoading();
        void showEmpty();
    }
}
