/*
 * Shows a list of image URIs as full-screen, zoomable pages that the user swipes between. start()
 * packs the first index, the list, an orientation flag and the "s" flag into the intent extras.
 * onCreate reads them back into the fields that the adapter shares, attaches the pager and locks
 * the orientation. Each page loads its image through ImageHelper, closes the activity on a tap and
 * opens SaveImageDialog on a long press. That dialog fetches the decoded bitmap again through the
 * image pipeline and inserts it into the media store.
 */
package com.netease.bluebox.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.netease.bluebox.R;

import java.io.File;
import java.util.ArrayList;

import me.relex.photodraweeview.OnViewTapListener;
import me.relex.photodraweeview.PhotoDraweeView;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

import unnamed.EventTracker;
import unnamed.ImageHelper;
import unnamed.CommonUtils;
import unnamed.Logger;

public class ImagePagerActivity extends BaseActivity{

    /**
     * Comes from the "vertical" extra. It sets the screen orientation in onCreate and picks each
     * page's placeholder drawable in instantiateItem.
     */
    private boolean vertical;

    /**
     * Comes from the "s" extra and is handed to the adapter's constructor.
     */
    private boolean placeholderFlag = false;

    /**
     * The adapter and the list are shared state: getCount and instantiateItem read imageList
     * directly, so it must be filled before the adapter is attached, as onCreate does.
     */
    ImagePagerAdapter adapter;
    ArrayList<String> imageList;

    /**
     * Builds one page per entry of the outer imageList. The View it returns from instantiateItem
     * is the same object that destroyItem removes and that isViewFromObject compares.
     */
    class ImagePagerAdapter extends PagerAdapter {

        private boolean placeholderFlag = false;
        private LayoutInflater inflater;

        /**
         * Inflates pages with the activity's own context, so page views belong to this activity.
         */
        ImagePagerAdapter(boolean placeholderFlag){
            this.placeholderFlag = placeholderFlag;
            inflater = LayoutInflater.from(ImagePagerActivity.this);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // object is the layout returned by instantiateItem, so removing it undoes the addView
            // done there.
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            // Reads the outer list every time, so the page count follows whatever imageList holds
            // when the pager asks.
            return imageList.size();
        }

        @Override
        public Object instantiateItem(ViewGroup view, int position) {
            // The layout is inflated with attachToRoot false because it is added to the container
            // by hand at the end of this method.
            View imageLayout = inflater.inflate(R.layout.item_pager_image, view, false);
            assert imageLayout != null;
            final PhotoDraweeView photoView = (PhotoDraweeView) imageLayout.findViewById(R.id.image);
            //设置占位图
            GenericDraweeHierarchy hierarchy = photoView.getHierarchy();
            // A vertical gallery gets the second placeholder and any other gets the first; the
            // placeholder stays until the real image arrives.
            if (vertical){
                hierarchy.setPlaceholderImage(R.drawable.picture_miss_02);
            }else{
                hierarchy.setPlaceholderImage(R.drawable.picture_miss_01);
            }
            // A tap anywhere on the image closes the viewer, using the same fade pair that start()
            // uses on the way in.
            photoView.setOnViewTapListener(new OnViewTapListener() {
                @Override
                public void onViewTap(View view, float x, float y) {
                    EventTracker.getInstance().goBack();
                    finish();
                    overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
                }
            });

            final ProgressBar spinner = (ProgressBar) imageLayout.findViewById(R.id.loading);

            // Loads the URI with image preset 0 and retry enabled. The listener then tells the
            // zoomable view the real bitmap size.
            ImageHelper.loadImageWithRetry(photoView,ImageHelper.withImagePreset(imageList.get(position), 0), new BaseControllerListener() {
                @Override
                public void onFinalImageSet(String id, Object imageInfo, Animatable animatable) {
                    applyImageSize(id, (ImageInfo)imageInfo, animatable);
                }

                // Runs the base listener first. It then resizes only when both the image info and
                // the view exist, so a null ImageInfo leaves the view as it is.
                public void applyImageSize(final String id, final ImageInfo imageInfo, final Animatable animatable) {
                    super.onFinalImageSet(id, imageInfo, animatable);
                    if (imageInfo == null || photoView == null) {
                        return;
                    }
                    // PhotoDraweeView needs the decoded width and height to compute its scale and
                    // pan bounds; without this it would not know the image's true size.
                    photoView.update(imageInfo.getWidth(), imageInfo.getHeight());
                }
            }, true);



            // The page index is read back from the view tag set below rather than captured from
            // position, so the listener looks up the entry by the tag stored on the view.
            photoView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    Integer index = (Integer)v.getTag(R.id.imageview_index);
                    if (index != null){
                        String uri = imageList.get(index);
                        if(uri!= null){
                            new SaveImageDialog(ImagePagerActivity.this, uri).show();
                        }
                    }
                    // Returning false leaves the long press unconsumed, so other handlers on the
                    // view still see it.
                    return false;
                }
            });
            // The long-press handler depends on this tag; without it, index is null and no dialog
            // opens.
            photoView.setTag(R.id.imageview_index, position);

            // Index 0 puts the new page first among the container's children; the ViewPager lays
            // out its children from their page positions.
            view.addView(imageLayout, 0);
            return imageLayout;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        /**
         * Nothing is saved or restored here: saveState returns null, and restoreState ignores what
         * it receives.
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
     * The system creates activities through this public no-argument constructor.
     */
    public ImagePagerActivity() {
    }

    /**
     * onCreate always replaces imageList with the "list" extra, so a list passed here does not
     * survive into the pager.
     */
    public ImagePagerActivity(ArrayList<String> imageList) {
        this.imageList = imageList;
    }

    /**
     * A small, centered and cancellable dialog whose whole layout acts as one "save" button for
     * imageUrl.
     */
    class SaveImageDialog extends Dialog{

        private String imageUrl;

        @SuppressLint("InflateParams")
        private SaveImageDialog(Context context,  String imageUrl) {
            super(context);
            this.imageUrl = imageUrl;

            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
            Window window = this.getWindow();

            if (window != null){
                window.setGravity(Gravity.CENTER);
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                window.setAttributes(lp);
            }

            this.setCancelable(true);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Inflated with a null parent, which the SuppressLint above accepts, so root layout
            // params from the XML are not applied.
            View layout = LayoutInflater.from(ImagePagerActivity.this).inflate(R.layout.pop_save_image, null);
            setContentView(layout);
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The dialog closes at once. The fetch and save below run on their own and
                    // report through a toast.
                    SaveImageDialog.this.dismiss();

                    // Builds a new request from the same URI string that the page displayed; the
                    // pipeline decodes it again or serves it from its caches.
                    ImageRequest req = ImageRequestBuilder.newBuilderWithSource(Uri.parse(imageUrl))
                            .setProgressiveRenderingEnabled(true)
                            .build();
                    DataSource<CloseableReference<CloseableImage>> ds = Fresco.getImagePipeline().fetchDecodedImage(req, ImagePagerActivity.this);

                    // CallerThreadExecutor runs the callback on whichever thread delivers the
                    // result, so insertImage below runs off the main thread in the usual case. The
                    // toast is therefore moved to the main thread.
                    ds.subscribe(new BaseBitmapDataSubscriber(){
                        @Override
                        public void onNewResultImpl(Bitmap bitmap) {
                            // Skips empty results, so nothing is saved and no toast appears.
                            if (bitmap == null) {
                                return;
                            }
                            try {
                                // insertImage returns the new content URI as a string, or an
                                // empty/null value when the insert did not succeed, which the
                                // check below filters out.
                                String url = MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, "荒野行动盒子图片", "荒野行动盒子图片");
                                if (!CommonUtils.isEmpty(url)) {
                                    // Moves to the main thread because Toast and the broadcast
                                    // below run from UI code.
                                    Observable.just(url).observeOn(AndroidSchedulers.mainThread())
                                            .subscribe(new Action1<String>() {
                                                @Override
                                                public void call(String url) {
                                                    notifySaved(url);
                                                }

                                                public void notifySaved(String url) {
                                                    // Turns the returned content URI into a file path so
                                                    // the media scanner can be asked to index that file.
                                                    String path = ImageHelper.getFilePathFromUri(Uri.parse(url));
                                                    Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path)));
                                                    sendBroadcast(scanIntent);

                                                    Toast.makeText(ImagePagerActivity.this, "保存图片成功 " + path, Toast.LENGTH_SHORT).show();
                                                }
                                            });
                                }
                            }catch (Exception e){
                                // Any error during insert, path lookup or broadcast is only
                                // logged; the user gets no toast.
                                Logger.error("save image exception:" + e.toString());
                            }
                        }

                        @Override
                        public void onFailureImpl(DataSource dataSource) {

                        }
                    }, CallerThreadExecutor.getInstance());
                }
            });
        }
    }

    @Override
    protected String getPageName() {
        return "Image";
    }

    /**
     * The Bundle keys here ("index", "list", "vertical", "s") must match the ones onCreate reads,
     * or those values fall back to defaults.
     */
    public static void start(Activity activity, int index, ArrayList<String> imageList, boolean vertical,boolean isItemImage){
        Intent intent = new Intent(activity, ImagePagerActivity.class);
        Bundle data = new Bundle();
        data.putInt("index", index);
        data.putStringArrayList("list", imageList);
        data.putBoolean("vertical",vertical);
        data.putBoolean("s",isItemImage);
        intent.putExtras(data);
        activity.startActivity(intent);
        activity.overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_pager);

        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        Bundle bundle = getIntent().getExtras();
        // getExtras is used without a null check, so this activity expects to be launched through
        // start() or another launcher that sets the extras.
        placeholderFlag = bundle.getBoolean("s");
        final int index = bundle.getInt("index");
        imageList = bundle.getStringArrayList("list");

        adapter = new ImagePagerAdapter(placeholderFlag);
        pager.setAdapter(adapter);
        // Must follow setAdapter, because ViewPager cannot select a page without an adapter. An
        // out-of-range index is clamped: index 7 with 5 images opens the last page.
        pager.setCurrentItem(index);

        vertical = bundle.getBoolean("vertical");
        // The SENSOR variants keep the chosen orientation but still let the screen flip by 180
        // degrees.
        if (vertical){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }else{
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
    }
}
