/*
 * Shows a user's photo album as a three-column grid of up to 9 images. For the signed-in user's
 * own album, it also supports uploading picked photos and deleting selected ones. A uid of -1
 * means the own album; any other uid gives a view-only mode with no bottom bar. ImagePresenter
 * loads and deletes images and reports through pickerViewListener. ListPresenter uploads picked
 * local files and reports through listViewListener, which passes each success to ImagePresenter
 * and starts the next upload. The mode field is read by the click handlers, both adapters and
 * updateBottomBar, so each mode change is followed by adapter refreshes and updateBottomBar.
 */
package com.netease.bluebox.album;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.android.vlayout.VirtualLayoutManager;
import com.facebook.drawee.view.SimpleDraweeView;
import com.jakewharton.rxbinding.view.RxView;
import com.netease.bluebox.R;
import com.netease.bluebox.data.ImageFile;
import com.netease.ypw.android.business.activity.ImagePagerActivity;
import com.netease.ypw.android.business.activity.SecondaryBaseActivity;
import com.netease.ypw.android.business.view.LoadingView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

import unnamed.AccountManager;
import unnamed.AlbumPresenter;
import unnamed.AlbumPresenterImpl;
import unnamed.VectorDrawableUtils;
import unnamed.AvatarHelper;
import unnamed.ImageHelper;
import com.alibaba.android.vlayout.DelegateAdapter;
import unnamed.CommonUtils;
import com.alibaba.android.vlayout.layout.GridLayoutHelper;
import com.alibaba.android.vlayout.layout.LinearLayoutHelper;
import unnamed.ImageContract;
import unnamed.ImagePresenter;
import com.alibaba.android.vlayout.LayoutHelper;
import unnamed.ListContract;
import unnamed.ListPresenter;
import unnamed.ImageItem;
import unnamed.ImageSelectManager;
import unnamed.Logger;
import unnamed.BasePresenter;
import unnamed.ToastUtils;

public class AlbumActivity extends SecondaryBaseActivity {
	/**
	 * uid is read back by readUserId; -1 opens the signed-in user's own album.
	 */
	public static void start(Activity activity, int uid) {
		Intent i = new Intent(activity, AlbumActivity.class);
		i.putExtra("uid", uid);
		activity.startActivity(i);
	}

	public static void start(Activity activity) {
		AlbumActivity.start(activity, -1);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Receives per-image upload results from ListPresenter. Its setPresenter leads only to an
	 * empty attachPresenter.
	 */
	ListContract.View listViewListener = new ListContract.View() {
		@Override
		public void setPresenter(BasePresenter presenter) {
			attachPresenter((ListContract.Presenter) presenter);
		}

		@Override
		public void onProgress(String path, int progress, int max) {

		}

		@Override
		public void onUploadSuccess(String path, ImageFile image) {
			Logger.debug("imageSuccess:" + path);
			// One fewer pending image, so the count left when onUploadFinished runs is the number
			// of failures.
			uploadFailCount--;
			// The slot is the position of path in selectedPaths, which is pick order for the
			// latest batch; a path not found there gives index -1.
			imagePresenter.updateImage(selectedPaths.indexOf(path), image);
			// The next upload is started only while ListPresenter is idle, so at most one is
			// driven from here at a time.
			if (!listPresenter.isUploading()) {
				imagePresenter.uploadNext();
			}
		}

		@Override
		public void onUploadFail(String path) {
			// Once a failure leaves nothing more to upload, the loading view is hidden and a retry
			// message is shown.
			if (!listPresenter.isUploading()) {
				if (imagePresenter.hasRemainingUploads()) {
					imagePresenter.uploadNext();
				} else {
					albumLoadingView.hide();
					ToastUtils.showError(AlbumActivity.this, "图片上传失败，请重试");
				}
			}
		}

		public void attachPresenter(ListContract.Presenter presenter) {

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// albumUid is set before it is used, both for building ImagePresenter and for choosing the
		// mode in showImages.
		readUserId();
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_album);

		// The text button starts blank; updateBottomBar later turns it into the edit/cancel
		// toggle.
		initAppBar(R.id.appbar, VectorDrawableUtils.getTintedVector(R.drawable.icon_72_goback, R.color.ColorIconSecondary), "相册", null, null, null, "");
		appBarIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		bottomBar = findViewById(R.id.bottom_bar);
		submitButton = (TextView) findViewById(R.id.submit_btn);
		// throttleFirst drops taps within 500 ms of an accepted one, so a double tap cannot open
		// two pickers or send two deletes.
		RxView.clicks(submitButton)
				.throttleFirst(500, TimeUnit.MILLISECONDS)
				.subscribeOn(AndroidSchedulers.mainThread())
				.subscribe(new Action1<Void>() {
					@Override
					public void call(Void aVoid) {
						// Normal mode uploads only while fewer than 9 images exist, and edit mode
						// deletes the selected positions. View-only mode and the initial 0 do
						// nothing.
						switch (mode) {
							case MODE_NORMAL:
								if (imageAdapter.getItemCount() < 9)
									loadLocalImages();
								else
									ToastUtils.showError(AlbumActivity.this, "相册仅支持上传9张图片");
								break;
							case MODE_EDIT:
								imagePresenter.deleteSelected(selectedPositions);
								break;
							default:
								break;
						}
					}
				});
		listPresenter = new ListPresenter(listViewListener);
		imagePresenter = new ImagePresenter(pickerViewListener, albumUid);

		recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
		VirtualLayoutManager layoutManager = new VirtualLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		layoutAdapter = new DelegateAdapter(layoutManager);

		imageAdapter = new ImageAdapter(new ItemClickListener() {
			@Override
			public void onItemClick(View view, List<ImageFile> imgs, int idx) {
				// Any mode other than edit opens the full-screen viewer at idx, while edit mode
				// toggles that position's selection.
				switch (mode) {
					default:
						ArrayList<ImagePagerActivity.ImageItem> items = new ArrayList<>();
						for (ImageFile i : imgs) {
							items.add(ImagePagerActivity.newSizedImageItem(i.url, i.width, i.height));
						}
						// For the own album (-1), the report config gets the current user's id
						// instead.
						int uid = albumUid;
						if (albumUid == -1) {
							uid = AccountManager.getCurrentUserId();
						}
						ImagePagerActivity.start((Activity) view.getContext(), idx,
								items, true, true,
								ImagePagerActivity.newReportConfig(true, uid));
						break;
					case MODE_EDIT:
						// selectedPositions is a Set<Integer>, so remove(idx) removes the boxed
						// value, not an index.
						if (selectedPositions.contains(idx))
							selectedPositions.remove(idx);
						else
							selectedPositions.add(idx);
						// The whole grid is refreshed so every visible holder redraws its check
						// state.
						imageAdapter.notifyDataSetChanged();
						updateBottomBar();
						break;
				}
			}
		});

		// The order of addAdapter sets the screen order: the grid comes first and the tip row
		// below it.
		layoutAdapter.addAdapter(imageAdapter);
		tipAdapter = new AlbumTipAdapter();
		layoutAdapter.addAdapter(tipAdapter);
		recyclerView.setAdapter(layoutAdapter);
		albumLoadingView = (LoadingView) findViewById(R.id.loading_view);
		albumPresenter = new AlbumPresenterImpl(this, albumLoadingView);
		emptyHint = (TextView) findViewById(R.id.empty);
		emptyHint.setText("来9张相片，让大家更了解我~");
		// Loading starts only after every view and adapter exists, because showImages uses
		// imageAdapter, tipAdapter, emptyHint and the bottom bar.
		imagePresenter.loadImages();
	}

	@Override
	protected void onDestroy() {
		// release presenter
		imagePresenter.release();
		super.onDestroy();
	}

	@Override
	public String getScreenName() {
		return "photo_album";
	}

	private ArrayList<String> selectedPaths = new ArrayList<>(9);

	private LoadingView albumLoadingView;
	private View bottomBar;
	private TextView submitButton;
	private RecyclerView recyclerView;
	private DelegateAdapter layoutAdapter;
	/**
	 * Starts at 0, which matches no mode constant, until the first showImages sets it. Until then
	 * the submit button does nothing and updateBottomBar changes nothing.
	 */
	private int mode;

	ImagePresenter imagePresenter;
	ListPresenter listPresenter;

	/**
	 * Receives load, delete, loading-state and upload-finished events from ImagePresenter.
	 */
	ImageContract.View pickerViewListener = new ImageContract.View() {

		@Override
		public void setPresenter(BasePresenter presenter) {
			attachPresenter((ImageContract.Presenter) presenter);
		}

		@Override
		public void showImages(final List<ImageFile> images) {
			imageAdapter.setImages(images);
			// Each call sets the mode anew, so a reload during editing returns to normal mode.
			if (albumUid == -1) {
				mode = MODE_NORMAL;
			} else {
				mode = MODE_NORMAL_FREE;
			}
			tipAdapter.notifyDataSetChanged();
			updateTitle();
			updateBottomBar();
		}

		@Override
		public void onDeleteSuccess() {
			ToastUtils.show(AlbumActivity.this, "删除成功");
		}

		@Override
		public void onUploadFinished() {
			albumLoadingView.hide();
			// This count reaches zero only if every counted image got an onUploadSuccess call.
			if (uploadFailCount == 0) {
				ToastUtils.show(AlbumActivity.this, "上传成功");
			} else {
				ToastUtils.showError(AlbumActivity.this, uploadFailCount + "张上传失败，请稍后重试");
			}
		}

		@Override
		public AlbumPresenter getAlbumPresenter() {
			return albumPresenter;
		}

		@Override
		public void setLoading(boolean loading) {
			if (loading) {
				albumLoadingView.restartLoading();
			} else {
				albumLoadingView.hide();
			}
		}

		public void attachPresenter(ImageContract.Presenter presenter) {

		}
	};
	/**
	 * Only the distinct values matter, as switch labels. MODE_NORMAL_FREE is the view-only mode
	 * for another user's album.
	 */
	private static final int MODE_NORMAL = 2;
	private static final int MODE_EDIT = 3;
	private static final int MODE_NORMAL_FREE = 1;

	TextView emptyHint;
	AlbumPresenter albumPresenter;
	// images started but not yet confirmed as uploaded
	private int uploadFailCount = 0;
	/**
	 * -1 stands for the signed-in user's own album.
	 */
	private int albumUid = -1;
	private void readUserId() {
		this.albumUid = getIntent().getIntExtra("uid", -1);
	}

	private void loadLocalImages() {
		// Cleared before each pick so that indexes in selectedPaths refer to this batch only.
		selectedPaths.clear();
		// The picker is limited to the free slots; with 6 images present, at most 3 more can be
		// picked.
		ImageSelectManager.getInstance().setMaxCount(9 - imageAdapter.getItemCount()).setCallback(new ImageSelectManager.Callback() {
			@Override
			public void onConfirm(List<ImageItem> images) {
				uploadFailCount = 0;
				if (!CommonUtils.isListEmpty(images)) {
					for (ImageItem image : images) {
						// Items whose thumbnail path is empty or has no file are skipped and not
						// counted.
						if (!TextUtils.isEmpty(image.thumbnail) && new File(image.thumbnail).exists()) {
							// A missing size is read by decoding only the bounds, which fills
							// outWidth and outHeight without loading pixels. cacheKey is set only
							// in this branch.
							if (image.width == 0 || image.height == 0) {
								image.cacheKey = AvatarHelper.getCacheKey(image.thumbnail);
								BitmapFactory.Options options = new BitmapFactory.Options();
								options.inJustDecodeBounds = true;
								BitmapFactory.decodeFile(image.thumbnail, options);
								image.width = options.outWidth;
								image.height = options.outHeight;

							}
							// Counted before the upload is queued, so each success callback can
							// decrement it.
							uploadFailCount++;
							selectedPaths.add("file://" + image.thumbnail);
							listPresenter.addImage(image.thumbnail, image.cacheKey, image.width, image.height);
						}
					}
					// The loading view is shown only if at least one image was queued.
					if (uploadFailCount > 0) {
						albumLoadingView.restartLoading();
					}
				}
			}

			@Override
			public void onCancel() {

			}
		}).start(AlbumActivity.this);
	}

	private void updateBottomBar() {
		// View-only mode just hides the bar, and the initial mode 0 has no case, so nothing
		// changes.
		switch (mode) {
			case MODE_NORMAL_FREE:
				bottomBar.setVisibility(View.GONE);
				break;
			case MODE_NORMAL:
				// With images present the text button becomes the edit toggle; with none, the
				// empty hint shows and the button is blanked and disconnected.
				if (imageAdapter.getItemCount() > 0) {
					emptyHint.setVisibility(View.GONE);
					appBarTextBtn.setText("编辑");
					appBarTextBtn.setOnClickListener(modeClickListener);
				} else {
					emptyHint.setVisibility(View.VISIBLE);
					appBarTextBtn.setText("");
					appBarTextBtn.setOnClickListener(null);
				}
				// At 9 images the bar is hidden, and the tip row takes its place in normal mode.
				if (imageAdapter.getItemCount() < 9) {
					bottomBar.setVisibility(View.VISIBLE);
					submitButton.setEnabled(true);
					submitButton.setText("上传");
				} else {
					bottomBar.setVisibility(View.GONE);
				}

				break;
			case MODE_EDIT:
				emptyHint.setVisibility(View.GONE);
				appBarTextBtn.setText("取消");
				bottomBar.setVisibility(View.VISIBLE);
				// With nothing selected the delete button is disabled. Otherwise the label carries
				// the count, and the size span from index 2 covers the bracketed part, such as
				// "(3)" for three selected.
				if (selectedPositions == null || selectedPositions.size() == 0) {
					submitButton.setEnabled(false);
					submitButton.setText("删除");
				} else {
					submitButton.setEnabled(true);
					String text = String.format("删除(%d)", selectedPositions.size());
					SpannableString spannableString = new SpannableString(text);
					AbsoluteSizeSpan absoluteSizeSpan = new AbsoluteSizeSpan(getResources().getDimensionPixelSize(R.dimen.skin_font_D), false);
					spannableString.setSpan(absoluteSizeSpan, 2, text.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
					submitButton.setText(spannableString);
				}
				break;
		}
	}

	ImageAdapter imageAdapter;
	AlbumTipAdapter tipAdapter;
	private Set<Integer> selectedPositions = new HashSet<>();

	/**
	 * Toggles between normal and edit mode and clears the selection both ways. Both adapters are
	 * refreshed because the check marks and the tip row depend on mode. In view-only mode only
	 * updateBottomBar runs.
	 */
	private View.OnClickListener modeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (mode) {
				case MODE_NORMAL:
					mode = MODE_EDIT;
					selectedPositions.clear();
					imageAdapter.notifyDataSetChanged();
					tipAdapter.notifyDataSetChanged();
					break;
				case MODE_EDIT:
					mode = MODE_NORMAL;
					selectedPositions.clear();
					imageAdapter.notifyDataSetChanged();
					tipAdapter.notifyDataSetChanged();
					break;
				default:
					break;
			}
			updateBottomBar();
		}
	};

	private void updateTitle() {
		// With 4 images the title counter reads (4/9).
		appBarTitle.setText(String.format("相册(%d/%d)", imageAdapter.getItemCount(), 9));
	}

	public interface ItemClickListener {
		public void onItemClick(View view, List<ImageFile> imgs, int idx);
	}

	/**
	 * Uses the list reference passed to setImages as is; the item count and bound data both come
	 * from it.
	 */
	class ImageAdapter extends DelegateAdapter.Adapter {
		List<ImageFile> images;
		ItemClickListener itemListener;
		public ImageAdapter(ItemClickListener listener) {
			this.itemListener = listener;
		}

		@Override
		public LayoutHelper onCreateLayoutHelper() {
			// Three columns with a 12dp padding. The gaps are half that pixel value, using integer
			// division.
			final GridLayoutHelper gridLayoutStyle = new GridLayoutHelper(3);
			final int padding = CommonUtils.dpToPx(12);
			gridLayoutStyle.setPadding(padding, padding, padding, padding);
			gridLayoutStyle.setVGap(padding / 2);
			gridLayoutStyle.setHGap(padding / 2);
			gridLayoutStyle.setAutoExpand(false);
			return gridLayoutStyle;
		}

		@Override
		public int getItemCount() {
			return images == null ? 0 : images.size();
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return createImageHolder(parent, viewType);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
			bindImageHolder((ImageViewHolder) viewHolder, position);
		}

		public ImageViewHolder createImageHolder(ViewGroup parent, int viewType) {
			View v = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.item_image_album, parent, false);
			return new ImageViewHolder(v, itemListener);
		}

		public void bindImageHolder(ImageViewHolder viewHolder, int position) {
			viewHolder.bind(images, position);
		}

		public void setImages(List<ImageFile> images) {
			this.images = images;
			notifyDataSetChanged();
		}
	}

	public class ImageViewHolder extends RecyclerView.ViewHolder {

		List<ImageFile> images;
		/**
		 * Set on each bind so that a click reports the index and list this holder currently shows.
		 */
		int position;
		public View itemView;
		public SimpleDraweeView photoView;
		public View checkBox, mask;

		public ImageViewHolder(View itemView, final ItemClickListener listener) {
			super(itemView);
			this.itemView = itemView;
			photoView = (SimpleDraweeView) itemView.findViewById(R.id.image);
			checkBox = itemView.findViewById(R.id.checkbox);
			mask = itemView.findViewById(R.id.mask);
			ImageHelper.tintImageView(photoView);
			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null)
						listener.onItemClick(v, images, position);
				}
			});
		}

		public void bind(List<ImageFile> imgs, int position) {
			this.images = imgs;
			this.position = position;

			ImageHelper.loadImage(photoView, images.get(this.position).url);
			// The check box and mask appear only in edit mode, and the check box is selected when
			// its position is in selectedPositions.
			if (mode == MODE_EDIT) {
				checkBox.setVisibility(View.VISIBLE);
				mask.setVisibility(View.VISIBLE);
				if (selectedPositions.contains(position))
					checkBox.setSelected(true);
				else
					checkBox.setSelected(false);
			} else {
				checkBox.setVisibility(View.INVISIBLE);
				mask.setVisibility(View.INVISIBLE);
			}
		}
	}

	class AlbumTipAdapter extends DelegateAdapter.Adapter {

		private AlbumTipAdapter() {
		}

		@Override
		public LayoutHelper onCreateLayoutHelper() {
			return new LinearLayoutHelper();
		}

		@Override
		public int getItemCount() {
			// The tip row exists only when the album holds 9 or more images and the mode is
			// normal; it is hidden in edit and view-only modes.
			return (imageAdapter.getItemCount() >= 9 && mode == MODE_NORMAL) ? 1 : 0;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return createTipHolder(parent, viewType);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
			bindTipHolder((TipViewHolder) viewHolder, position);
		}

		public TipViewHolder createTipHolder(ViewGroup parent, int viewType) {
			View v = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.item_tip_album, parent, false);
			return new TipViewHolder(v);
		}

		public void bindTipHolder(TipViewHolder holder, int position) {
			holder.tipText.setText("仅支持上传9张图片");
		}
	}

	public class TipViewHolder extends RecyclerView.ViewHolder {
		public View itemView;
		public TextView tipText;

		public TipViewHolder(View itemView) {
			super(itemView);
			this.itemView = itemView;
			tipText = (TextView) itemView.findViewById(R.id.tip);
		}
	}

}
