/*
 * Stands between the presenter and the two picking screens, the grid activity and the preview
 * activity. It holds both screens only through weak references. Each activity registers with
 * attachActivity or attachPreviewActivity when it appears, receives the presenter and the folder
 * or selection the proxy last stored, and detaches when it goes away. Calls from the presenter are
 * forwarded to whichever screens are present and not destroyed. showFolder launches the grid
 * activity when none is attached, and that is how a session first opens.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

import com.netease.bluebox.imageselect.ImageSelectActivity;
import com.netease.bluebox.imageselect.ImageSelectPreviewActivity;

import java.lang.ref.WeakReference;
import java.util.List;

public class ImageSelectViewProxy implements ImageSelectContract.ImageSelectView {

    WeakReference<ImageSelectActivity> activityRef;
    ImageFolder currentFolder;
    ImageSelectContract.ImageSelectPresenter presenter;

    WeakReference<ImageSelectPreviewActivity> previewActivityRef;
    List<ImageItem> selectedItems;
    int maxCount;

    /**
     * The creation context is used only to launch the grid activity when no grid activity is
     * attached.
     */
    WeakReference<Context> contextRef;

    public ImageSelectViewProxy(Context context) {
        if (context != null) {
            contextRef = new WeakReference<>(context);
        }
    }

    @Override
    public void setPresenter(BasePresenter presenter) {
        bindPresenter((ImageSelectContract.ImageSelectPresenter) presenter);
    }

    public void showFolder(ImageFolder folder) {
        // currentFolder is stored first, so a grid activity launched below can pick it up in
        // attachActivity.
        this.currentFolder = folder;
        ImageSelectActivity activity = activityRef == null ? null : activityRef.get();
        if (activity != null && !activity.isDestroyed()) {
            activity.showBucket(folder);
        } else {
            Context context = contextRef == null ? null : contextRef.get();
            if (context != null) {
                Intent intent = new Intent(context, ImageSelectActivity.class);
                context.startActivity(intent);
            }

        }
    }

    public void updateImage(ImageItem item) {
        ImageSelectActivity activity = activityRef == null ? null : activityRef.get();
        if (activity != null && !activity.isDestroyed()) {
            activity.updateImage(item);
        }
        // Both screens receive the update, so a change made in the preview also shows in the grid.
        ImageSelectPreviewActivity previewActivity = previewActivityRef == null ? null : previewActivityRef.get();
        if (previewActivity != null && !previewActivity.isDestroyed()) {
            previewActivity.updateImage(item);
        }
    }

    public void updateSelection(List<ImageItem> selectedItems, int maxCount) {
        ImageSelectActivity activity = activityRef == null ? null : activityRef.get();
        if (activity != null && !activity.isDestroyed()) {
            activity.updateSelection(selectedItems, maxCount);
        }
        ImageSelectPreviewActivity previewActivity = previewActivityRef == null ? null : previewActivityRef.get();
        if (previewActivity != null && !previewActivity.isDestroyed()) {
            previewActivity.updateSelection(selectedItems, maxCount);
        }
    }

    public void showFolderList(boolean show, List<ImageFolder> folders) {
        ImageSelectActivity activity = activityRef == null ? null : activityRef.get();
        if (activity != null && !activity.isDestroyed()) {
            activity.showBuckets(show, folders);
        }
    }

    public void closeActivity() {
        // Unlike the other forwarding methods, closing does not check whether the activity is
        // destroyed; it only needs the reference to still hold the activity.
        if (activityRef != null && activityRef.get() != null) {
            activityRef.get().closeActivity();
        }
        if (previewActivityRef != null && previewActivityRef.get() != null) {
            previewActivityRef.get().closeActivity();
        }
    }

    public void openPreview(List<ImageItem> selectedItems, int maxCount) {
        // The selection and the limit are kept because the preview activity starts later and reads
        // them in attachPreviewActivity.
        this.selectedItems = selectedItems;
        this.maxCount = maxCount;
        ImageSelectActivity context = activityRef == null ? null : activityRef.get();
        // No preview opens unless a grid activity is attached to launch it from.
        if (context != null) {
            Intent intent = new Intent(context, ImageSelectPreviewActivity.class);
            context.startActivity(intent);
        }
    }

    public void showToast(String toast) {
        ImageSelectPreviewActivity previewActivity = previewActivityRef == null ? null : previewActivityRef.get();
        // The preview is tried first and the grid second; a screen that is finishing or destroyed
        // is skipped.
        if (previewActivity != null && !previewActivity.isDestroyed() && !previewActivity.isFinishing()) {
            previewActivity.showToast(toast);
        } else {
            ImageSelectActivity activity = activityRef == null ? null : activityRef.get();
            if (activity != null && !activity.isDestroyed() && !activity.isFinishing()) {
                activity.showToast(toast);
            }
        }
    }

    public void bindPresenter(ImageSelectContract.ImageSelectPresenter presenter) {
        this.presenter = presenter;
    }

    public void attachActivity(ImageSelectActivity activity) {
        if (activity == null) {
            // Passing null clears the grid reference.
            activityRef = null;
        } else {
            activityRef = new WeakReference<>(activity);
            // The presenter is handed over before the folder is shown. currentFolder is still null
            // if loading has not yet completed.
            activity.setPresenter(presenter);
            activity.showBucket(currentFolder);
        }
    }

    public void detachActivity(ImageSelectActivity activity) {
        if (activityRef != null) {
            ImageSelectActivity ref = activityRef.get();
            // Only the activity that is currently attached can clear the reference, so an old
            // instance closing late does not detach its replacement.
            if (ref == activity) {
                activityRef = null;
            }
        }

    }

    public void attachPreviewActivity(ImageSelectPreviewActivity activity) {
        if (activity != null) {
            previewActivityRef = new WeakReference<>(activity);
            activity.setPresenter(presenter);
            activity.showImages(selectedItems, maxCount);
        }
    }

    public void detachPreviewActivity(ImageSelectPreviewActivity activity) {
        if (previewActivityRef != null) {
            if (previewActivityRef.get() == activity) {
                previewActivityRef = null;
            }
        }

    }
}
