/*
 * Holds the state of one image-picking session: the folders loaded from LocalImageLoader, the
 * folder on display and the ordered list of chosen images. The view proxy forwards user actions
 * here, and the presenter pushes changes back through it. Each selected image carries its 1-based
 * position in selectedItems as selectedIndex, and this is kept in step on every add and remove.
 * Submitting, going back or a load error all end in unsubscribeAll, which closes the screens and
 * resets ImageSelectManager.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class ImageSelectPresenter extends RxPresenter<ImageSelectViewProxy> implements
        ImageSelectContract.ImageSelectPresenter {
    LocalImageLoader imageRepository;
    List<ImageFolder> folders;
    ImageFolder currentFolder;
    List<ImageItem> selectedItems;
    ImageSelectManager.Callback listener;
    ImageSelectManager.SelectConfig config;

    public ImageSelectPresenter(ImageSelectViewProxy view, LocalImageLoader imageRepository,
                                ImageSelectManager.Callback callback, ImageSelectManager.SelectConfig config) {
        super(view);
        this.imageRepository = imageRepository;
        selectedItems = new ArrayList<>();
        listener = callback;
        this.config = config;
        // Binding here lets the proxy hand the presenter to activities as they attach.
        view.bindPresenter(this);
    }

    @Override
    public void selectImage(ImageItem item, boolean select) {
        if (select) {
            // Once the limit is reached, a select request shows the toast, even for an item that
            // is already selected.
            if (selectedItems.size() < config.maxCount) {
                if (!selectedItems.contains(item)) {
                    selectedItems.add(item);
                    view.updateSelection(selectedItems, config.maxCount);
                    // The new item was appended last, so this loop numbers only that item. For
                    // example, with two images chosen, the new one gets selectedIndex 3.
                    for (int index = selectedItems.indexOf(item); index < selectedItems.size(); index++) {
                        selectedItems.get(index).selectedIndex = index + 1;
                        view.updateImage(selectedItems.get(index));
                    }
                }
            } else {
                view.showToast(String.format("您最多只能一次选择%d张图片", config.maxCount));
            }
        } else {
            if (selectedItems.contains(item)) {
                // Removal shifts later items down. With A, B and C chosen, removing B clears B's
                // badge and then gives C selectedIndex 2.
                item.selectedIndex = 0;
                int indexOf = selectedItems.indexOf(item);
                selectedItems.remove(item);
                view.updateSelection(selectedItems, config.maxCount);
                view.updateImage(item);
                for (int index = indexOf; index < selectedItems.size(); index++) {
                    selectedItems.get(index).selectedIndex = index + 1;
                    view.updateImage(selectedItems.get(index));
                }
            }

        }
    }

    @Override
    public void selectBucket(ImageFolder folder) {
        // Picking the folder that is already shown does nothing, so the folder list stays as it
        // is.
        if (folder != currentFolder) {
            currentFolder = folder;
            view.showFolder(currentFolder);
            view.showFolderList(false, null);
        }
    }

    @Override
    public void toggleBuckets(boolean visible) {
        view.showFolderList(visible, folders);
    }


    @Override
    public void onStartInternal() {
        super.onStartInternal();
        Subscription subscription = imageRepository.observeBuckets()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<List<ImageFolder>>() {
                    @Override
                    public void call(List<ImageFolder> imageFolders) {
                        folders = imageFolders;
                        // The first folder returned becomes the one shown when loading completes.
                        currentFolder = folders.get(0);
                        view.showFolder(currentFolder);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        Logger.log("Image Select DataSource Error");
                        // A load error ends the session without calling either callback method.
                        unsubscribeAll();
                    }
                });
        subscriptions.add(subscription);
    }


    @Override
    public void unsubscribeAll() {
        super.unsubscribeAll();
        // Every path that ends the subscriptions also closes both screens and resets the manager,
        // which lets a new session start.
        view.closeActivity();
        ImageSelectManager.getInstance().reset();
    }

    @Override
    public void submit() {
        if (listener != null) {
            // The presenter's own selectedItems list is handed over; no copy is made here.
            listener.onConfirm(selectedItems);
        }
        unsubscribeAll();
    }

    @Override
    public void onBack() {
        if (listener != null) {
            listener.onCancel();
        }
        unsubscribeAll();
    }

    @Override
    public void preview() {
        // The preview opens only when at least one image has been chosen.
        if (selectedItems.size() > 0) {
            view.openPreview(selectedItems, config.maxCount);
        }

    }
}
