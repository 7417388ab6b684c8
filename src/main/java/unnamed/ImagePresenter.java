package unnamed;

import com.netease.bluebox.api.ApiService;
import com.netease.bluebox.api.ListResponse;
import com.netease.bluebox.api.Response;
import com.netease.bluebox.data.ImageFile;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Album of one user (uid -1: the signed-in user): loads it, adds uploaded images to it one at a
 * time and deletes the selected ones.
 */
public class ImagePresenter extends RxPresenter<ImageContract.View> implements ImageContract.Presenter {
    private int uid;
    private List<ImageFile> images = new ArrayList<>();
    // uploaded images not yet added to the album, by their position in the pick
    private TreeMap<Integer, ImageFile> pendingUploads = new TreeMap<>();
    private boolean adding = false;

    public ImagePresenter(ImageContract.View view, int uid) {
        super(view);
        this.uid = uid;
        view.setPresenter(this);
    }

    public void loadImages() {
        view.setLoading(true);
        int albumUid = uid == -1 ? AccountManager.getCurrentUserId() : uid;
        subscriptions.add(ApiService.getInstance().api.getAlbum(albumUid)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<ListResponse<ImageFile>>() {
                    @Override
                    public void call(ListResponse<ImageFile> response) {
                        images = response.data == null ? new ArrayList<ImageFile>() : response.data;
                        view.setLoading(false);
                        view.showImages(images);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        view.getAlbumPresenter().onError(throwable);
                    }
                }));
    }

    public void updateImage(int index, ImageFile image) {
        if (index >= 0 && image != null) {
            pendingUploads.put(index, image);
        }
    }

    public boolean hasRemainingUploads() {
        return !pendingUploads.isEmpty();
    }

    /**
     * Adds the first waiting image to the album; each answer shows the grown album and goes on
     * with the next, until none is left.
     */
    public void uploadNext() {
        if (adding) {
            return;
        }
        if (pendingUploads.isEmpty()) {
            view.onUploadFinished();
            return;
        }
        Map.Entry<Integer, ImageFile> next = pendingUploads.pollFirstEntry();
        adding = true;
        subscriptions.add(ApiService.getInstance().api.addAlbumImage(next.getValue())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<ImageFile>() {
                    @Override
                    public void call(ImageFile image) {
                        adding = false;
                        images.add(image);
                        view.showImages(images);
                        uploadNext();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        adding = false;
                        view.getAlbumPresenter().onError(throwable);
                        uploadNext();
                    }
                }));
    }

    /**
     * Deletes the images at the given positions of the shown album, then loads it again.
     */
    public void deleteSelected(Set<Integer> positions) {
        List<Observable<Response>> requests = new ArrayList<>();
        for (int position : new TreeSet<>(positions)) {
            if (position >= 0 && position < images.size() && images.get(position).id != null) {
                requests.add(ApiService.getInstance().api.deleteAlbumImage(images.get(position).id));
            }
        }
        if (requests.isEmpty()) {
            return;
        }
        view.setLoading(true);
        subscriptions.add(Observable.concat(Observable.from(requests)).toList()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<List<Response>>() {
                    @Override
                    public void call(List<Response> responses) {
                        view.onDeleteSuccess();
                        loadImages();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        view.getAlbumPresenter().onError(throwable);
                        loadImages();
                    }
                }));
    }

    public void release() {
        unsubscribeAll();
    }
}
