/*
 * Shows a list of images full screen in a swipeable pager, with optional saving and reporting of
 * an image. The static start methods put the items, a start index and flags into intent extras
 * under one-letter keys; onCreate reads them back through readIntentExtras, turns reporting off
 * for the current account, and attaches the adapter at the start index. The adapter builds one
 * zoomable view per page, loads its image, closes the screen on tap and opens the options dialog
 * on long press. imageItems and the flag fields are set in onCreate and then read by the adapter
 * and by showOptionsDialog; the save and report actions move to the main thread before showing
 * their toasts.
 */
package com.netease.ypw.android.business.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.netease.ypw.android.business.data.dto.RequestReportInfo;
import com.netease.bluebox.api.Response;
import me.relex.photodraweeview.OnViewTapListener;
import me.relex.photodraweeview.PhotoDraweeView;

import java.io.File;
import java.util.ArrayList;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import com.netease.bluebox.api.ApiService;
import unnamed.AccountManager;
import unnamed.ImageHelper;
import unnamed.OptionItem;
import unnamed.OptionsDialog;
import com.netease.bluebox.R;

public class ImagePagerActivity extends BaseActivity {

    /**
     * Created in onCreate; its page count comes from imageItems.
     */
    ImagePagerAdapter pagerAdapter;
    /**
     * Filled from the "l" extra; it is the single source for page count, page urls, resize sizes
     * and the long-press url lookup.
     */
    ArrayList<ImageItem> imageItems;

    /**
     * Bundles the two report settings for the full start method; reportEnabled only requests
     * reporting, since onCreate can still turn it off.
     */
    public static ReportConfig newReportConfig(boolean reportEnabled, int albumId) {
        ReportConfig reportConfig = new ReportConfig();
        reportConfig.reportEnabled = reportEnabled;
        reportConfig.albumId = albumId;
        return reportConfig;
    }

    /**
     * Item with no known size: width and height stay -1, so hasSize is false and no ResizeOptions
     * is applied.
     */
    public static ImageItem newImageItem(String url) {
        return new ImageItem(url);
    }

    /**
     * A non-positive width or height makes hasSize false, so the size is then ignored when
     * loading.
     */
    public static ImageItem newSizedImageItem(String url, int width, int height) {
        ImageItem imageItem = new ImageItem(url);
        imageItem.width = width;
        imageItem.height = height;
        return imageItem;
    }

    /**
     * Opens a plain list of urls: vertical picks the placeholder and orientation, canSave the save
     * item; nothing can be reported.
     */
    public static void start(Activity activity, int startIndex, ArrayList<String> urls, boolean vertical, boolean canSave) {
        ArrayList<ImageItem> items = new ArrayList<>();
        for (String url : urls) {
            items.add(newImageItem(url));
        }
        // A null ReportConfig leaves the "r" and "u" extras unset, so readIntentExtras falls back
        // to canReport false and album id -1.
        start(activity, startIndex, items, vertical, canSave, null);
    }

    /**
     * The extra keys written here must match those read in readIntentExtras; useAltPlaceholder
     * picks both the placeholder drawable and the requested orientation.
     */
    public static void start(Activity activity, int startIndex, ArrayList<ImageItem> imageItems, boolean useAltPlaceholder, boolean canSave, ReportConfig reportConfig) {
        Intent intent = new Intent(activity, ImagePagerActivity.class);
        intent.putExtra("v", useAltPlaceholder);
        intent.putExtra("s", canSave);
        intent.putExtra("s", canSave);
        intent.putExtra("i", startIndex);
        intent.putParcelableArrayListExtra("l", imageItems);
        if (reportConfig != null) {
            intent.putExtra("r", reportConfig.reportEnabled);
            intent.putExtra("u", reportConfig.albumId);
        }
        activity.startActivity(intent);
        // Replaces the default transition with the platform fade animations; it follows
        // startActivity so that it applies to this launch.
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Page entry passed through the intent as a Parcelable; width and height of -1 mean the size
     * is unknown.
     */
    public static class ImageItem implements Parcelable {

        public String url;
        public int    width  = -1;
        public int    height = -1;

        /**
         * Reads fields in the same order writeToParcel writes them (url, width, height); changing
         * one order without the other mixes up the values.
         */
        protected ImageItem(Parcel in) {
            url = in.readString();
            width = in.readInt();
            height = in.readInt();
        }

        ImageItem(String url) {
            this.url = url;
        }

        /**
         * Both sides must be positive; for example 1080x0 counts as no size.
         */
        public boolean hasSize() {
            return width > 0 && height > 0;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(url);
            dest.writeInt(width);
            dest.writeInt(height);
        }

        public static final Parcelable.Creator<ImageItem> CREATOR = new Parcelable.Creator<ImageItem>() {
            @Override
            public ImageItem createFromParcel(Parcel in) {
                return new ImageItem(in);
            }

            @Override
            public ImageItem[] newArray(int size) {
                return new ImageItem[size];
            }
        };
    }

    /**
     * These defaults hold when the activity is started without an intent or without a given extra.
     */
    private boolean  useAltPlaceholder = false;
    private boolean  canSave           = false;

    /**
     * Set from the "r" extra and then narrowed in onCreate; together with canSave it decides which
     * dialog items appear.
     */
    private boolean  canReport         = false;
    
    /**
     * Album id sent with a report and compared against the current user id in onCreate; -1 when
     * not given.
     */
    private int reportAlbumId = -1;

    private int      startIndex        = 0;

    /**
     * Must run before the adapter is created, since getCount and instantiateItem read imageItems.
     */
    private void readIntentExtras() {
        Intent intent = getIntent();
        if (intent != null) {
            canReport = intent.getBooleanExtra("r", false);
            reportAlbumId = intent.getIntExtra("u", -1);
            startIndex = intent.getIntExtra("i", 0);
            canSave = intent.getBooleanExtra("s", false);
            imageItems = intent.getParcelableArrayListExtra("l");
            useAltPlaceholder = intent.getBooleanExtra("v", false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_pager);

        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        // Done after setContentView and before the adapter is set, because the adapter reads the
        // values parsed here.
        readIntentExtras();

        getIntent().getExtras();

        // reporting stays off when the stored account id equals the passed id
        if (canReport) {
            // For example, with current user id 42 and passed id 42 the result is false; with
            // passed id 7 it stays true.
            canReport = AccountManager.getCurrentUserId() != reportAlbumId;
        }
        pagerAdapter = new ImagePagerAdapter();
        pager.setAdapter(pagerAdapter);
        // Selects the page given by the "i" extra, 0 when absent.
        pager.setCurrentItem(startIndex);

        // true requests sensor-driven portrait, false sensor-driven landscape.
        if (useAltPlaceholder) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
    }

    @Override
    public String getScreenName() {
        return "Image";
    }

    /**
     * Inner class so it can read imageItems and the flags and call the activity's onBackPressed
     * and showOptionsDialog.
     */
    class ImagePagerAdapter extends PagerAdapter {

        private ImagePagerAdapter() {
        }

        @Override
        public int getCount() {
            return imageItems.size();
        }

        @Override
        public Object instantiateItem(final ViewGroup container, int position) {
            // attachToRoot is false because the view is added to the container by hand further
            // down.
            View view = LayoutInflater.from(container.getContext()).inflate(R.layout.item_pager_image, container, false);
            assert view != null;
            final PhotoDraweeView photoDraweeView = (PhotoDraweeView) view.findViewById(R.id.image);
            GenericDraweeHierarchy hierarchy = photoDraweeView.getHierarchy();
            // Same flag as the orientation: the second placeholder goes with portrait, the first
            // with landscape.
            if (useAltPlaceholder) {
                hierarchy.setPlaceholderImage(R.drawable.picture_miss_02);
            } else {
                hierarchy.setPlaceholderImage(R.drawable.picture_miss_01);
            }
            // A tap anywhere on the image acts like the back key and closes the viewer.
            photoDraweeView.setOnViewTapListener(new OnViewTapListener() {
                @Override
                public void onViewTap(View view, float x, float y) {
                    onBackPressed();
                }
            });

            ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.loading);
            ResizeOptions resizeOptions = null;
            // Only items with both dimensions positive get ResizeOptions. For example, an item of
            // 1080x1920 decodes at most at that size. Items without
            // a size decode at the pipeline's default.
            if (imageItems.get(position).hasSize())
                resizeOptions = new ResizeOptions(imageItems.get(position).width, imageItems.get(position).height);
            // The pager URL goes through ImageHelper.withImagePreset with 0. Saving uses the raw item url
            // instead, so the saved bitmap can differ from the one shown.
            ImageHelper.loadImageFull(photoDraweeView, ImageHelper.withImagePreset(imageItems.get(position).url, 0), new BaseControllerListener<ImageInfo>() {
                @Override
                public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable anim) {
                    super.onFinalImageSet(id, imageInfo, anim);
                    if (imageInfo != null) {
                        photoDraweeView.update(imageInfo.getWidth(), imageInfo.getHeight());
                    }
                }
            }, true, resizeOptions);

            photoDraweeView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // The url is looked up through the position tag set on the view below, not
                    // captured from position; with no tag the url stays null and showOptionsDialog
                    // returns early.
                    String url = null;
                    Integer tag = (Integer) view.getTag(R.id.imageview_index);
                    if (tag != null) {
                        int index = tag.intValue();
                        url = imageItems.get(index).url;
                    }
                    showOptionsDialog(url);
                    return true;
                }
            });
            // Stores the page position for the long-press handler above.
            photoDraweeView.setTag(R.id.imageview_index, position);

            // Index 0 puts the new page first among the container's children; the pager finds it
            // again through isViewFromObject.
            container.addView(view, 0);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // object is the view returned by instantiateItem, so removing it undoes that addView.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The key object returned by instantiateItem is the page view itself, so comparing the
            // two is enough.
            return view.equals(object);
        }

        /**
         * No pager state is saved or restored; pages are rebuilt from imageItems.
         */
        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public Parcelable saveState() {
            return null;
        }
    }

    /**
     * Shows nothing when the url is empty or when neither saving nor reporting is allowed;
     * otherwise adds the save item first and the report item second, each gated by its flag.
     */
    private void showOptionsDialog(final String url) {
        if (TextUtils.isEmpty(url))
            return;

        if (!canSave && !canReport)
            return;

        OptionsDialog.Builder builder = new OptionsDialog.Builder();
        builder.cancelable = true;
        builder.items = new ArrayList<>();

        if (canSave) {
            builder.items.add(OptionItem.create("保存图片", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Fetches the raw url again and decodes it through the image pipeline, with
                    // this activity as the caller context.
                    ImageRequest imgRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url)).setProgressiveRenderingEnabled(true).build();
                    DataSource<CloseableReference<CloseableImage>> dataSource = Fresco.getImagePipeline().fetchDecodedImage(imgRequest, ImagePagerActivity.this);
                    // CallerThreadExecutor runs the callbacks on whichever thread delivers the
                    // result, so UI work below is moved to the main thread explicitly.
                    dataSource.subscribe(new BaseBitmapDataSubscriber() {

                        @Override
                        public void onNewResultImpl(Bitmap bitmap) {
                            if (bitmap != null) {
                                // 首先保存图片
                                try {
                                    // insertImage writes the bitmap to the media store with the
                                    // given title and description and returns a content uri
                                    // string, or null when the insert fails, hence the empty
                                    // check.
                                    String path = MediaStore.Images.Media.insertImage(ImagePagerActivity.this.getContentResolver(), bitmap, "荒野行动盒子图片", "荒野行动盒子图片");
                                    if (!TextUtils.isEmpty(path)) {
                                        // Moves to the main thread before broadcasting and showing
                                        // the toast.
                                        Observable.just(path)
                                                .observeOn(AndroidSchedulers.mainThread())
                                                .subscribe(new Action1<String>() {
                                                    @Override
                                                    public void call(String o) {
                                                        onImageSaved(o);
                                                    }

                                                    private void onImageSaved(String path) {
                                                        // Converts the returned content uri to a file path
                                                        // through ImageHelper, then to a file uri for the
                                                        // media scanner broadcast; the toast shows that
                                                        // path.
                                                        Uri uri = Uri.parse(path);
                                                        String realPath = ImageHelper.getFilePathFromUri(uri);
                                                        uri = Uri.fromFile(new File(realPath));
                                                        Intent scanIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", uri);
                                                        sendBroadcast(scanIntent);
                                                        Toast.makeText(ImagePagerActivity.this, "保存图片成功 " + realPath, Toast.LENGTH_SHORT).show();
                                                    }
                                                });
                                    }
                                } catch (Exception ex) {
                                    // Any failure while inserting is only logged; the user sees no
                                    // toast.
                                    Log.e("ImagePager", "save image exception:" + ex.toString());
                                }
                            }
                        }

                        @Override
                        public void onFailureImpl(DataSource dataSource) {

                        }
                    }, CallerThreadExecutor.getInstance());
                }
            }));
        }

        if (canReport) {
            builder.items.add(OptionItem.create("举报", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The request is built from the album id and the long-pressed url; the call
                    // and its unsubscription run on the io scheduler and both callbacks run on the
                    // main thread, so the toasts are shown from there.
                    ApiService.getInstance().api.report(RequestReportInfo.createAlbum(reportAlbumId, url)).subscribeOn(Schedulers.io()).unsubscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Response>() {
                        @Override
                        public void call(Response o) {
                            onReportSuccess(o);
                        }

                        private void onReportSuccess(Response o) {
                            Toast.makeText(ImagePagerActivity.this, "举报成功", Toast.LENGTH_SHORT).show();
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            onReportFailure(throwable);
                        }

                        private void onReportFailure(Throwable throwable) {
                            Toast.makeText(ImagePagerActivity.this, "举报失败，请重试", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }));
        }

        // At least one item is present here, because the early return covers the case where both
        // flags are false.
        OptionsDialog.show(builder, this);
    }

    /**
     * Caller-side settings for reporting; the -1 album id matches the default read back when the
     * extra is missing.
     */
    public static class ReportConfig {
        public boolean reportEnabled = false;
        public int albumId           = -1;
    }

}
