/*
 * Shows images one per page in a ViewPager, lets the user select or deselect the current page's
 * image and submit, and forwards every action to an ImageSelectPresenter. showImages copies the
 * list it is given, passes the copy to the inner pager adapter and sets the title, the check
 * button and the submit label for the first page. Each page change then refreshes the
 * "position/total" title and the check state. Like the grid activity, it registers with the view
 * held by ImageSelectManager on create, finishes if there is none, and unregisters on destroy.
 */
package com.netease.bluebox.imageselect;

import android.graphics.drawable.Animatable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.image.ImageInfo;
import com.netease.bluebox.R;
import com.netease.bluebox.activity.SecondaryBaseActivity;

import java.util.ArrayList;
import java.util.List;

import me.relex.photodraweeview.PhotoDraweeView;

import unnamed.CommonUtils;
import unnamed.ImageItem;
import unnamed.ImageSelectContract;
import unnamed.ImageSelectManager;
import unnamed.ImageHelper;
import unnamed.BasePresenter;
import unnamed.ToastUtils;
import unnamed.VectorDrawableUtils;

public class ImageSelectPreviewActivity extends SecondaryBaseActivity
        implements ImageSelectContract.ImageSelectView {
    private ImageSelectContract.ImageSelectPresenter presenter;
    private View checkButton;
    private TextView submitButton;
    private ViewPager viewPager;
    /**
     * After showImages runs, this adapter holds the same list instance as the images field, so
     * page indexes and images.get indexes always agree.
     */
    private ImagePagerAdapter pagerAdapter;

    @Override
    protected String getPageName() {
        return "selectImagePreview";
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == appBarIcon) {
                onBackPressed();
            } else if (v == checkButton) {
                // Reads the item on the visible page, which needs images to have been set by
                // showImages first.
                ImageItem imageItem = images.get(viewPager.getCurrentItem());
                presenter.selectImage(imageItem, imageItem.selectedIndex == 0);
            } else if (v == submitButton) {
                presenter.submit();
            }
        }
    };

    /**
     * Inflates a new zoomable page for each position and removes it when the pager destroys it;
     * the page view itself is the key object that ViewPager tracks.
     */
    class ImagePagerAdapter extends PagerAdapter {
        List<ImageItem> images;
        /**
         * The screen size is read once, when the adapter is constructed, and is used to cap decode
         * sizes.
         */
        int screenWidth = CommonUtils.getScreenWidth();
        int screenHeight = CommonUtils.getScreenHeight();

        private ImagePagerAdapter() {
        }

        public void setImages(List<ImageItem> images) {
            this.images = images;
            // Notifying makes the ViewPager call getCount again and rebuild its pages for the new
            // list.
            notifyDataSetChanged();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            // A null list gives zero pages, so the pager stays empty until showImages runs.
            return images == null ? 0 : images.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            final View itemView = LayoutInflater.from(container.getContext()).inflate(R.layout.item_select_image_preview, container, false);
            assert itemView != null;
            final PhotoDraweeView photoView = (PhotoDraweeView) itemView.findViewById(R.id.image);

            ImageItem imageItem = images.get(position);
            // Each ratio says how many times the image exceeds the screen on one axis; the larger
            // one decides the scale.
            double ratio1 = imageItem.height / (double) screenHeight;
            double ratio2 = imageItem.width / (double) screenWidth;

            // Images larger than the screen are decoded scaled down to fit it
            double ratio = ratio1 > ratio2 ? ratio1 : ratio2;
            ResizeOptions resizeOptions = null;
            // Only oversized images are resized. For example, a 4000×3000 image on a 1000×2000
            // screen gives ratios 1.5 and 4, so it is decoded at 1000×750. Smaller images keep a
            // null resizeOptions and load at their own size.
            if (ratio > 1) {
                resizeOptions = new ResizeOptions(
                        (int) (imageItem.width / ratio), (int) (imageItem.height / ratio));
            }
            ImageHelper.loadImageFull(photoView, imageItem.uri, new BaseControllerListener<ImageInfo>() {
                @Override
                public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable anim) {
                    super.onFinalImageSet(id, imageInfo, anim);
                    // The callback may deliver no image info, in which case the view keeps its
                    // current sizing.
                    if (imageInfo == null || photoView == null) {
                        return;
                    }
                    // Passes the decoded image's dimensions to the PhotoDraweeView, which uses
                    // them to scale the image.
                    photoView.update(imageInfo.getWidth(), imageInfo.getHeight());
                }
            }, true, resizeOptions);
            // The same view is added and returned, so isViewFromObject later matches it by equals.
            container.addView(itemView);
            return itemView;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }
    }

    @Override
    public void setPresenter(BasePresenter presenter) {
        bindPresenter((ImageSelectContract.ImageSelectPresenter) presenter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_image_select_preview);
        initAppBar(R.id.appbar,
                VectorDrawableUtils.getTintedVector(R.drawable.icon_72_goback, R.color.ColorIconSecondary),
                "", null, null, null, "");
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        submitButton = (TextView) findViewById(R.id.submit_btn);

        checkButton = findViewById(R.id.check);
        // The adapter starts with no list and shows no pages until showImages supplies one.
        pagerAdapter = new ImagePagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Title and check state follow the newly selected page; this reads images, which
                // showImages has set by the time pages exist.
                updateTitle(position);
                updateCheckState(images.get(position));
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        appBarIcon.setOnClickListener(clickListener);
        checkButton.setOnClickListener(clickListener);
        submitButton.setOnClickListener(clickListener);

        // Without a view registered in ImageSelectManager the activity closes immediately instead
        // of waiting for images.
        if (ImageSelectManager.getInstance().getView() == null) {
            finish();
        } else {
            ImageSelectManager.getInstance().getView().attachPreviewActivity(this);
        }
    }

    @Override
    protected void onDestroy() {
        if (ImageSelectManager.getInstance().getView() != null) {
            ImageSelectManager.getInstance().getView().detachPreviewActivity(this);
        }
        super.onDestroy();
    }

    private void updateCheckState(ImageItem imageItem) {
        // A selectedIndex above 0 counts as selected; 0 or below clears the check.
        if (imageItem.selectedIndex > 0) {
            checkButton.setSelected(true);
        } else {
            checkButton.setSelected(false);
        }
    }

    private void updateSubmitButton(int imageCount, int maxCount) {
        String title;
        if (imageCount == 0) {
            title = "发送";
            submitButton.setText(title);
        } else {
            // The label also shows the limit; for example, 3 of 9 adds "(3/9)" after the
            // two-character label.
            title = String.format("发送(%d/%d)", imageCount, maxCount);
            SpannableString spannableString = new SpannableString(title);
            // The count after the two-character label gets its own font size
            spannableString.setSpan(
                    new AbsoluteSizeSpan(
                            getResources().getDimensionPixelSize(R.dimen.new_font_D), false),
                    2, title.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            submitButton.setText(spannableString);
        }

        // The button is enabled only for a count from 1 to maxCount, so with maxCount 9 a count of
        // 10 is disabled.
        if (imageCount <= 0 || imageCount > maxCount) {
            submitButton.setEnabled(false);
        } else {
            submitButton.setEnabled(true);
        }
    }

    /**
     * The activity's own copy of the images being paged; it stays null until showImages is called.
     */
    List<ImageItem> images;

    private void updateTitle(int currentItem) {
        int count = 0;
        if (images != null) {
            count = images.size();
        }
        // The position is shown 1-based: page 0 of 5 reads "1/5"; with no list the total reads 0.
        appBarTitle.setText(String.format("%d/%d", currentItem + 1, count));
    }

    @Override
    public void updateImage(ImageItem imageItem) {
        // Compares by identity, so only a change to the exact instance on the visible page
        // refreshes the check button. This works because showImages copies the list but keeps the
        // same item references.
        ImageItem cur = images.get(viewPager.getCurrentItem());
        if (cur == imageItem) {
            updateCheckState(imageItem);
        }
    }

    @Override
    public void updateSelection(List<ImageItem> selectedImages, int maxCount) {
        int imageCount = selectedImages == null ? 0 : selectedImages.size();
        updateSubmitButton(imageCount, maxCount);
    }

    @Override
    public void closeActivity() {
        // This class does not override onBackPressed, so closing here does not call
        // presenter.onBack.
        onBackPressed();
    }

    public void showImages(List<ImageItem> images, int maxCount) {
        // Copying the list means later changes to the caller's list do not alter the pager's
        // pages.
        this.images = new ArrayList<>();
        this.images.addAll(images);
        pagerAdapter.setImages(this.images);
        // For an empty list the title and check button keep their previous state.
        if (!CommonUtils.isListEmpty(this.images)) {
            updateCheckState(this.images.get(0));
            updateTitle(0);
        }

        // The submit label starts from the number of images passed in, not from a separate
        // selection list; this.images is never null at this point.
        int imageCount = this.images == null ? 0 : this.images.size();
        updateSubmitButton(imageCount, maxCount);
    }

    @Override
    public void showToast(String txt) {
        ToastUtils.show(this, txt);
    }

    public void bindPresenter(ImageSelectContract.ImageSelectPresenter presenter) {
        this.presenter = presenter;
    }
}
