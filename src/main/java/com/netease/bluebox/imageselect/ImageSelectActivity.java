/*
 * Shows the images of one ImageFolder in a three-column grid, with a bottom sheet listing all
 * folders, and turns every user action into a call on an ImageSelectPresenter. The presenter
 * answers through the view methods, which set the title and grid items, expand or hide the sheet,
 * refresh single items, and update the submit label and the color of the preview button. On create
 * the activity registers itself with the view held by ImageSelectManager, and it finishes at once
 * if there is none; on destroy it unregisters. The presenter must be bound through setPresenter
 * before any input arrives, because every listener calls it without a null check.
 */
package com.netease.bluebox.imageselect;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.netease.bluebox.R;
import com.netease.bluebox.activity.SecondaryBaseActivity;

import java.util.List;

import unnamed.BucketAdapter;
import unnamed.CommonUtils;
import unnamed.ImageFolder;
import unnamed.ImageGridAdapter;
import unnamed.ImageItem;
import unnamed.ImageSelectContract;
import unnamed.ImageSelectManager;
import unnamed.BasePresenter;
import unnamed.ToastUtils;
import unnamed.VectorDrawableUtils;

public class ImageSelectActivity extends SecondaryBaseActivity
        implements ImageSelectContract.ImageSelectView {
    /**
     * Tracks the folder sheet; its current state decides what the folder button asks the presenter
     * for and whether the mask is visible.
     */
    private BottomSheetBehavior bottomSheetBehavior;
    private RecyclerView recyclerView;
    private ImageSelectContract.ImageSelectPresenter presenter;

    private ImageGridAdapter imageAdapter;
    private BucketAdapter bucketAdapter;

    private View backButton;
    private View selectBucketButton;
    private View previewButton;
    private TextView submitButton;
    private View maskView;

    @Override
    protected String getPageName() {
        return "selectImage";
    }

    /**
     * One listener is shared by the four buttons and tells them apart by identity, so each button
     * field must hold the exact view it was registered on.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == selectBucketButton) {
                // This is true only while the sheet is fully hidden; expanded, dragging or
                // settling states all pass false.
                boolean hidden = bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_HIDDEN;
                presenter.toggleBuckets(hidden);
            } else if (v == submitButton) {
                presenter.submit();
            } else if (v == previewButton) {
                presenter.preview();
            } else if (v == backButton) {
                onBackPressed();
            }
        }
    };

    private void initViews() {
        // appBarIcon and appBarTextBtn are filled in by initAppBar, so they can only be read after
        // this call; the blank title stays empty until showBucket writes the folder name.
        initAppBar(R.id.appbar,
                VectorDrawableUtils.getTintedVector(R.drawable.icon_72_goback, R.color.ColorIconSecondary),
                "", null, null, null, "预览");
        backButton = appBarIcon;
        previewButton = appBarTextBtn;

        recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        selectBucketButton = findViewById(R.id.select_bucket_btn);
        submitButton = (TextView) findViewById(R.id.submit_btn);

        // The span count of 3 must match the column value in itemDecoration, or the spacing
        // formula will place gaps wrongly.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 3);
        imageAdapter = new ImageGridAdapter(new ImageGridAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View view, ImageItem data) {
                // The flag is true exactly when the item's selectedIndex is 0, which the preview's
                // updateCheckState treats as unselected.
                presenter.selectImage(data, data.selectedIndex == 0);
            }
        });
        recyclerView.addItemDecoration(itemDecoration);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(imageAdapter);

        bucketAdapter = new BucketAdapter(new BucketAdapter.BucketClickListener() {
            @Override
            public void onBucketClick(View view, ImageFolder data) {
                presenter.selectBucket(data);
            }
        });

        maskView = findViewById(R.id.mask);
        // Returning true for every event consumes all touches, so nothing under the mask reacts
        // while it is shown; only ACTION_DOWN hides the sheet, so a single tap is enough.
        maskView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int maskAction = event.getAction();
                if (maskAction == MotionEvent.ACTION_DOWN) {
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                }
                return true;
            }
        });

        View bucketList = findViewById(R.id.buckets);
        // The search runs inside bucketList because the image grid found earlier uses the same
        // recyclerview id.
        RecyclerView bucketRecyclerView = (RecyclerView) bucketList.findViewById(R.id.recyclerview);
        bucketRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        bucketRecyclerView.setAdapter(bucketAdapter);

        // BottomSheetBehavior.from throws IllegalArgumentException unless bucketList is a
        // CoordinatorLayout child that has a BottomSheetBehavior set in its layout params.
        bottomSheetBehavior = BottomSheetBehavior.from(bucketList);
        bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
            }

            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                // The mask is shown whenever the bucket sheet is not hidden
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    maskView.setVisibility(View.GONE);
                } else {
                    maskView.setVisibility(View.VISIBLE);
                }
            }
        });
        // Starting hidden means the first press on the folder button passes true to toggleBuckets.
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        backButton.setOnClickListener(clickListener);
        previewButton.setOnClickListener(clickListener);

        submitButton.setOnClickListener(clickListener);

        selectBucketButton.setOnClickListener(clickListener);
    }

    /**
     * Sets the submit label and enables it only for a count from 1 to maxCount; for example, 3
     * selections give the plain label followed by "(3)" in a different size.
     */
    private void updateSubmitButton(int imageCount, int maxCount) {
        String title;
        if (imageCount == 0) {
            title = "发送";
            submitButton.setText(title);
        } else {
            title = String.format("发送(%d)", imageCount);
            SpannableString spannableString = new SpannableString(title);
            // The count after the two-character label gets its own font size
            spannableString.setSpan(
                    new AbsoluteSizeSpan(
                            getResources().getDimensionPixelSize(R.dimen.new_font_D), false),
                    2, title.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            submitButton.setText(spannableString);
        }

        // For example, with maxCount 9 a count of 10 still shows "(10)" but the button is
        // disabled; a count of 0 is disabled too.
        if (imageCount <= 0 || imageCount > maxCount) {
            submitButton.setEnabled(false);
        } else {
            submitButton.setEnabled(true);
        }
    }

    /**
     * The preview text button gets the weak color while nothing is selected and the strong color
     * once anything is; onCreate calls this with 0 so the button starts weak.
     */
    private void updateTitleColor(int imageCount) {
        if (imageCount == 0) {
            appBarTextBtn.setTextColor(appBarTextBtn.getResources()
                    .getColor(R.color.ColorWeakSubBody));
        } else {
            appBarTextBtn.setTextColor(appBarTextBtn.getResources()
                    .getColor(R.color.ColorTextStrong));
        }
    }

    @Override
    public void setPresenter(BasePresenter presenter) {
        // The cast throws ClassCastException if a presenter of any other type is passed.
        bindPresenter((ImageSelectContract.ImageSelectPresenter) presenter);
    }

    @Override
    public void onBackPressed() {
        // The presenter is told about the back press before the superclass finishes the activity.
        presenter.onBack();
        super.onBackPressed();
    }

    /**
     * Spreads 4 × spacing of horizontal gap per row over three columns so every inner and outer
     * gap is equal. For example, if spacing were 3px then space is 12: column 0 gets left 12 and
     * right 4, column 1 gets 8 and 8, and column 2 gets 4 and 12, so every gap between neighbours
     * adds up to 12.
     */
    public RecyclerView.ItemDecoration itemDecoration = new RecyclerView.ItemDecoration() {
        int spacing = CommonUtils.dpToPxDefault(1);
        int column = 3;

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                RecyclerView.State state) {
            int spaceTimeToSpacing = 4;
            int space = spacing * spaceTimeToSpacing;
            int position = parent.getChildAdapterPosition(view);
            // getChildAdapterPosition returns NO_POSITION (-1) for a view being removed, and such
            // views keep zero offsets.
            if (position >= 0) {
                int spaceLeft = ((column - (position % column)) * space) / column;
                outRect.left = spaceLeft;
                outRect.right = ((position % column + 1) * space) / column;
                // The top offset equals the horizontal gap space, so rows are spaced like columns.
                outRect.top = spacing * 4;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_image);
        // Views are built before the activity is handed to the manager's view, because the view
        // methods dereference fields that initViews fills.
        initViews();
        updateTitleColor(0);
        // With no view registered in ImageSelectManager there is nothing to bind to, so the
        // activity closes straight away.
        if (ImageSelectManager.getInstance().getView() == null) {
            finish();
        } else {
            ImageSelectManager.getInstance().getView().attachActivity(this);
        }
    }

    @Override
    protected void onDestroy() {
        if (ImageSelectManager.getInstance().getView() != null) {
            // Detaches before super.onDestroy, and only when the manager still holds a view.
            ImageSelectManager.getInstance().getView().detachActivity(this);
        }
        super.onDestroy();
    }

    /**
     * Puts the folder's name in the title, replaces the grid items with its images and marks it as
     * selected in the folder list.
     */
    public void showBucket(ImageFolder bucket) {
        appBarTitle.setText(bucket.name);
        imageAdapter.setItems(bucket.images);
        if (bucketAdapter != null) {
            bucketAdapter.setSelectedBucket(bucket);
        }
    }

    @Override
    public void updateImage(ImageItem item) {
        imageAdapter.updateItem(item);
    }

    @Override
    public void updateSelection(List< ImageItem> selectedImages, int maxCount) {
        // A null list counts as zero selections, which gives the plain label, a disabled button
        // and the weak preview color.
        int imageCount = selectedImages == null ? 0 : selectedImages.size();
        updateSubmitButton(imageCount, maxCount);
        updateTitleColor(imageCount);
    }

    public void showBuckets(boolean show, List<ImageFolder> buckets) {
        if (show) {
            // The folder list is loaded before the sheet expands, so it opens showing the current
            // list; on hide, buckets is ignored.
            bucketAdapter.setBuckets(buckets);
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        } else {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        }
    }

    @Override
    public void closeActivity() {
        // Calls the superclass directly to skip this class's onBackPressed, so a close requested
        // by the presenter does not call presenter.onBack again.
        super.onBackPressed();
    }

    @Override
    public void showToast(String txt) {
        ToastUtils.show(this, txt);
    }

    public void bindPresenter(ImageSelectContract.ImageSelectPresenter presenter) {
        this.presenter = presenter;
    }
}
