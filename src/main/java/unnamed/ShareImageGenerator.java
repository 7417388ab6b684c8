/*
 * Builds a JPEG share image in the app's external cache and reports it through a ShareCallback.
 * shareGame fetches the game icon through Fresco, then on success its first screenshot; the
 * screenshot result triggers renderShareImage, which composes a fixed-size portrait or landscape
 * card and passes it to saveBitmap. shareUrl fetches one image and saves it unchanged, while
 * shareResource decodes a drawable and saves it synchronously on the caller's thread. The
 * subscribers share the callback, the cached bitmap copies and one retry counter per chain, and a
 * failed fetch is retried once before onFailure is reported. Starting a new share while one is
 * pending overwrites these shared fields; loadThumbnail and compressToJpeg are independent static
 * helpers.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.text.TextPaint;
import android.text.TextUtils;

import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.netease.bluebox.AppContext;
import com.netease.bluebox.R;
import com.netease.bluebox.data.Game;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ShareImageGenerator {
    /**
     * Receives the outcome of a share: the written JPEG file, or a failure after retries or
     * writing fail. It is invoked on whichever thread produced the result, which is the Fresco
     * background executor for fetched images.
     */
    interface ShareCallback {
        void onImageReady(File file);
        void onFailure();
    }

    /**
     * Pixel sizes on the fixed 720x1280 or 1280x720 canvas; maskHeight, qrCodeTop and qrCodeBottom
     * are measured up from the canvas bottom edge.
     */
    private static final float maskHeight = 280.014F;
    private static final float iconSize = 120.006004F;
    private static final float padding = 24.0012F;
    private static final float margin = 16.000801F;
    private static final int qrCodeLeft = 24;
    private static final float qrCodeTop = 224.0112F;
    private static final float qrCodeSize = 184.0092F;
    private static final float qrCodeBottom = 40.002F;
    private static final float gameNameSize = 42.0021F;
    private static final float tagTextSize = 24.0012F;
    private static final float shareTextSize = 20.001F;

    /**
     * Game whose name and tags are drawn; set by shareGame and read later, during rendering on the
     * background thread.
     */
    private Game mGame;
    /**
     * Replaced by each share call and set to null after a reported fetch failure, so a late result
     * from the same chain does not report again.
     */
    private ShareCallback mShareCallback = null;

    private String mIconUri;
    private String mScreenshotUrl;
    private String mQrCodeUrl;

    /**
     * Private ARGB_8888 copies of the fetched images, owned here and recycled by clearBitmaps once
     * the card is rendered or the chain fails.
     */
    private Bitmap mIconBitmap;
    private Bitmap mScreenshotBitmap;

    /**
     * First step of shareGame: a decoded icon is copied and the screenshot fetch is started; a
     * null bitmap or a failure refetches once, and a second miss clears state and reports
     * onFailure.
     */
    private BaseBitmapDataSubscriber mIconDataSubscriber = new BaseBitmapDataSubscriber() {
        @Override
        public void onNewResultImpl(Bitmap bitmap) {
            if (bitmap != null) {
                // Fresco only guarantees the delivered bitmap for the duration of this callback,
                // so a copy is kept; false makes it immutable, which is enough for drawing.
                mIconBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
                // The screenshot is fetched only once the icon exists, because rendering needs
                // both.
                fetchImage(mScreenshotUrl, mShareDataSubscriber);
                // Reset so the next share starts with a fresh retry allowance.
                mIconRetryTimes = 0;
            } else {
                // A counter of 0 means no retry yet: the first miss refetches and sets it to 1,
                // the second reports failure, so at most two attempts are made.
                if (mIconRetryTimes >= 1) {
                    clearBitmaps();
                    if (mShareCallback != null) {
                        mShareCallback.onFailure();
                        mShareCallback = null;
                    }
                    mIconRetryTimes = 0;
                }else {
                    fetchImage(mIconUri, mIconDataSubscriber);
                    mIconRetryTimes++;
                }

            }
        }

        @Override
        public void onFailureImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {
            if (mIconRetryTimes >= 1) {
                clearBitmaps();
                if (mShareCallback != null) {
                    mShareCallback.onFailure();
                    mShareCallback = null;
                }
                mIconRetryTimes = 0;
            }else {
                fetchImage(mIconUri, mIconDataSubscriber);
                mIconRetryTimes++;
            }
        }
    };

    /**
     * Second step of shareGame: a decoded screenshot is copied and rendered right here on the
     * background thread.
     */
    private BaseBitmapDataSubscriber mShareDataSubscriber = new BaseBitmapDataSubscriber() {
        @Override
        public void onNewResultImpl(Bitmap bitmap) {
            if (bitmap != null) {
                mScreenshotBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
                // mIconBitmap is already set here, because this fetch is only started from the
                // icon subscriber's success path or this subscriber's own retry.
                renderShareImage();
                mScreenshotRetryTimes = 0;
            } else {
                // A null bitmap is not retried; when a callback is set, the bundled share_icon
                // drawable is saved instead, so the share still produces a file.
                if (mShareCallback != null) {
                    Bitmap failoverBitmap =
                            BitmapFactory.decodeResource(AppContext.getInstance().getResources(), R.drawable.share_icon);
                    saveBitmap(failoverBitmap);
                    failoverBitmap.recycle();
                }
            }
        }

        @Override
        public void onFailureImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {
            // Same one-retry rule as the icon: a second failure clears both bitmaps, including the
            // icon copy, and reports onFailure.
            if (mScreenshotRetryTimes >= 1) {
                clearBitmaps();
                if (mShareCallback != null) {
                    mShareCallback.onFailure();
                    mShareCallback = null;
                }
                mScreenshotRetryTimes = 0;
            } else {
                fetchImage(mScreenshotUrl, mShareDataSubscriber);
                mScreenshotRetryTimes++;
            }
        }
    };

    /**
     * Used by shareUrl: the fetched image is saved as it is, without composition, and the same
     * null fallback and one-retry rule apply.
     */
    private BaseBitmapDataSubscriber mSingleImageDataSubscriber = new BaseBitmapDataSubscriber() {
        @Override
        public void onNewResultImpl(Bitmap bitmap) {
            if (bitmap != null) {
                // Saved inside the callback, while Fresco still holds the bitmap, so no copy is
                // made.
                saveBitmap(bitmap);
                mSingleRetryTimes = 0;
            } else {
                if (mShareCallback != null) {
                    Bitmap failoverBitmap =
                            BitmapFactory.decodeResource(AppContext.getInstance().getResources(), R.drawable.share_icon);
                    saveBitmap(failoverBitmap);
                    failoverBitmap.recycle();
                }
            }
        }

        @Override
        public void onFailureImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {
            // No clearBitmaps here, because this chain never fills the icon or screenshot fields.
            if (mSingleRetryTimes >= 1) {
                if (mShareCallback != null) {
                    mShareCallback.onFailure();
                    mShareCallback = null;
                }
                mSingleRetryTimes = 0;
            } else {
                fetchImage(mQrCodeUrl, mSingleImageDataSubscriber);
                mSingleRetryTimes++;
            }
        }
    };

    /**
     * One counter per chain, so a retry in one chain does not use up another chain's allowance.
     */
    private int mIconRetryTimes = 0;
    private int mScreenshotRetryTimes = 0;
    private int mSingleRetryTimes = 0;

    /**
     * Recycles and nulls both copies; the null checks let it run on any path, including one where
     * only the icon was fetched.
     */
    private void clearBitmaps() {
        if (mIconBitmap != null) {
            mIconBitmap.recycle();
            mIconBitmap = null;
        }

        if (mScreenshotBitmap != null) {
            mScreenshotBitmap.recycle();
            mScreenshotBitmap = null;
        }
    }

    /**
     * Picks the layout by aspect: only width greater than height gives landscape, so a square
     * 1000x1000 screenshot renders portrait.
     */
    private void renderShareImage() {
        Bitmap bitmap;
        boolean isLandscape = false;
        if (mScreenshotBitmap.getWidth() > mScreenshotBitmap.getHeight()) isLandscape = true;
        if (isLandscape) {
            bitmap = renderLandscapeImage();
        } else {
            bitmap = renderPortraitImage();
        }

        // The composed bitmap and both source copies are recycled after saving, since none of them
        // is used again.
        saveBitmap(bitmap);
        bitmap.recycle();
        clearBitmaps();
    }

    /**
     * Flattens any alpha, writes the bitmap as JPEG at quality 90 to share_cache.jpg in the
     * external cache directory, and reports the file or onFailure.
     */
    private void saveBitmap(Bitmap bitmap) {
        Bitmap sharedBitmap = bitmap;
        // JPEG carries no alpha channel, so a bitmap with alpha is copied into a mutable ARGB_8888
        // bitmap and made opaque pixel by pixel; the input bitmap itself is left untouched.
        if (bitmap.hasAlpha()) {
            sharedBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            int width = sharedBitmap.getWidth();
            int height = sharedBitmap.getHeight();
            // Holds the whole image as ints; a 720x1280 bitmap needs 921,600 entries.
            int[] imageArray = new int[width * height];
            sharedBitmap.getPixels(imageArray, 0,  width, 0, 0, width, height);
            for (int i = 0; i < imageArray.length; i++) {
                // fully transparent pixels become white, the others opaque
                if (imageArray[i] == 0) {
                    imageArray[i] = 0xffffffff;
                } else {
                    // Only the alpha byte is forced, and the colour is kept: 0x80FF0000 becomes
                    // 0xFFFF0000, and a zero-alpha pixel with non-zero colour such as 0x00FF0000
                    // also becomes red, not white.
                    if (Color.alpha(imageArray[i]) != 0xff) {
                        imageArray[i] |= 0xff000000;
                    }
                }
            }
            sharedBitmap.setPixels(imageArray, 0, width, 0, 0, width, height);

        }

        File file;
        FileOutputStream fos;
        try {
            File cacheDir = AppContext.getInstance().getExternalCacheDir();
            // The name is fixed, so each share overwrites the same file and the File passed to
            // onImageReady holds only the latest image.
            file = new File(cacheDir, "share_cache.jpg");
            fos = new FileOutputStream(file);
            sharedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            fos.flush();
            fos.close();

            // onImageReady is called only after the stream has been flushed and closed, so the
            // file is complete.
            if (mShareCallback != null) {
                mShareCallback.onImageReady(file);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Reached on any IOException from opening, writing or closing the file.
            if (mShareCallback != null) {
                mShareCallback.onFailure();
            }
        }
    }

    /**
     * Composes a 720x1280 card: the screenshot scaled to cover the canvas, a mask band at the
     * bottom, the icon at the lower right, the QR code at the lower left, and name, tag and share
     * lines right-aligned to the left of the icon.
     */
    private Bitmap renderPortraitImage() {
        Rect src, dst;

        // RGB_565 has no alpha, so the canvas is filled white before drawing.
        Bitmap target = Bitmap.createBitmap(720, 1280, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(target);
        Paint paint = new Paint();

        canvas.drawColor(0xffffffff);

        int left = 0;

        float targetWidth = 720;
        float targetHeight = 1280;
        // Taking the larger scale factor makes the screenshot cover the canvas, with the excess
        // cropped. For 1000x1000 the ratios are 0.72 and 1.28; the max, 1.28, gives a 562.5x1000
        // crop.
        float maxRatio = Math.max(targetWidth / mScreenshotBitmap.getWidth(), targetHeight / mScreenshotBitmap.getHeight());

        float cutScreenWidth = targetWidth / maxRatio;
        float cutScreenHeight = targetHeight / maxRatio;

        // The crop is centred horizontally: left = (1000 - 562.5) / 2 = 218 after truncation, and
        // right = 780. Top stays 0, so a taller screenshot loses its bottom; a 1080x2400 one keeps
        // only rows 0 to 1920.
        left = (int) ((mScreenshotBitmap.getWidth() - cutScreenWidth) / 2.0f);
        int top = 0;

        int right = (int) (left + cutScreenWidth);
        int bottom = (int) (top + cutScreenHeight);

        src = new Rect(left, top, right, bottom);

        // The destination spans the whole canvas, from 360 - 360 = 0 to 720 and at full height.
        left = (int) (canvas.getWidth() / 2 - targetWidth / 2);
        top = 0;
        right = (int) (canvas.getWidth() / 2 + targetWidth / 2);
        bottom = canvas.getHeight();

        dst = new Rect(left, top, right, bottom);

        canvas.drawBitmap(mScreenshotBitmap, src, dst, paint);

        // mask
        Bitmap maskBitmap = ((BitmapDrawable)(AppContext.getInstance().getResources().getDrawable(R.drawable.mask_share))).getBitmap();
        // The mask bitmap is stretched across the full width of the bottom band: top = 1280 -
        // 280.014 = 999 after truncation.
        top = (int) (canvas.getHeight() - maskHeight);
        left = 0;
        right = canvas.getWidth();
        bottom = canvas.getHeight();
        src = new Rect(0, 0, maskBitmap.getWidth(), maskBitmap.getHeight());
        dst = new Rect(left, top, right, bottom);
        canvas.drawBitmap(maskBitmap, src, dst, paint);

        // icon
        Matrix matrix = new Matrix();
        matrix.reset();
        // A uniform scale taken from the icon width makes it iconSize pixels wide and keeps its
        // aspect; a 240-pixel icon gets a ratio of 0.5.
        float ratio = iconSize / mIconBitmap.getWidth();
        matrix.postScale(ratio, ratio);
        // icon position in the bottom right corner
        float trans = 575.9928F;
        float iconTop = 1119.9921F;
        // Scaling comes first and translation second, so the icon's top-left lands exactly at
        // (trans, iconTop) whatever its source size.
        matrix.postTranslate(trans, iconTop);
        canvas.drawBitmap(mIconBitmap, matrix, paint);

        // qrcode
        BitmapDrawable qrcode = (BitmapDrawable)(AppContext.getInstance().getResources().getDrawable(R.drawable.share_qrcode));
        // Bounds measured from the bottom: left 24, top 1280 - 224.0112 = 1055, right 208 and
        // bottom 1239 after truncation.
        qrcode.setBounds((int)qrCodeLeft, (int)(canvas.getHeight() - qrCodeTop), (int)(qrCodeLeft + qrCodeSize), (int)(canvas.getHeight() - qrCodeBottom));
        qrcode.draw(canvas);

        // gameName
        String text = mGame.getName();
        // The TextPaint is built from paint, so the name styling, fake bold included, does not
        // carry over to the tag and share text drawn later with paint.
        TextPaint textPaint = new TextPaint(paint);
        textPaint.setColor(AppContext.getInstance().getResources().getColor(R.color.color_8));
        textPaint.setTypeface(AppContext.getInstance().defaultTypeface);
        textPaint.setFakeBoldText(true);
        textPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(gameNameSize);
        // ellipsize text
        float textMaxWidth = trans - margin - qrcode.getBounds().right - padding;
        text = TextUtils.ellipsize(text, textPaint, textMaxWidth, TextUtils.TruncateAt.END).toString();
        Rect textBound = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), textBound);
        // Right-aligns the name margin pixels left of the icon; the baseline is iconTop plus the
        // text height, which puts the glyph tops roughly level with the top of the icon.
        float textTrans = trans - textBound.width() - margin;
        float gameNameTans = textBound.height() + iconTop;
        canvas.drawText(text, textTrans, gameNameTans, textPaint);

        // tag
        ArrayList<String> tags = mGame.GetTags();
        // Tags are joined with " | ", so [A, B, C] gives "A | B | C", and drawn right-aligned
        // below the name, with the baseline at the name's baseline plus margin plus the tag
        // height. A null or empty list draws nothing.
        if (tags != null && tags.size() > 0) {
            text = "";
            int length = tags.size();
            for (int i = 0; i < length; i++) {
                text += tags.get(i);
                if (i < length - 1) {
                    text += " | ";
                }
            }
            paint.setColor(AppContext.getInstance().getResources().getColor(R.color.color_8));
            paint.setTypeface(AppContext.getInstance().defaultTypeface);
            paint.setFlags(Paint.ANTI_ALIAS_FLAG);
            paint.setTextSize(tagTextSize);
            textBound = new Rect();
            paint.getTextBounds(text, 0, text.length(), textBound);
            textTrans = trans - textBound.width() - margin;
            float tagTextTrans = gameNameTans + margin + textBound.height();
            canvas.drawText(text, textTrans, tagTextTrans, paint);
        }

        // share text
        paint.setColor(AppContext.getInstance().getResources().getColor(R.color.color_5));
        paint.setTypeface(AppContext.getInstance().defaultTypeface);
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(shareTextSize);
        String shareText = "游品位  每天为您推荐最有品位的游戏";
        textBound = new Rect();
        paint.getTextBounds(shareText, 0, shareText.length(), textBound);
        textTrans = trans - textBound.width() - margin;
        // The share line's baseline matches the QR code's bottom edge, canvas height minus
        // qrCodeBottom, about 1240 in portrait.
        float shareTextTrans = canvas.getHeight() - qrCodeBottom;
        canvas.drawText(shareText, textTrans, shareTextTrans, paint);

        return target;
    }

    /**
     * Landscape counterpart on a 1280x720 canvas; unlike portrait, the crop is centred on both
     * axes, and some text offsets use padding where portrait uses margin.
     */
    private Bitmap renderLandscapeImage() {
        Rect src, dst;

        Bitmap target = Bitmap.createBitmap(1280, 720, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(target);
        Paint paint = new Paint();

        canvas.drawColor(0xffffffff);
        Matrix matrix = new Matrix();

        float cutScreenWidth, cutScreenHeight;
        int left = 0, top = 0, right, bottom;
        float targetWidth = 1280;
        float targetHeight = 720;
        // For 1200x1000 the ratios are 1.0667 and 0.72; the max gives a 1200x675 crop, and top =
        // (1000 - 675) / 2 = 162, so equal strips are trimmed from top and bottom.
        float maxRatio = Math.max(targetWidth / mScreenshotBitmap.getWidth(), targetHeight / mScreenshotBitmap.getHeight());

        cutScreenWidth = targetWidth / maxRatio;
        cutScreenHeight = targetHeight / maxRatio;
        left = (int) ((mScreenshotBitmap.getWidth() - cutScreenWidth) / 2.0f);
        top = (int) ((mScreenshotBitmap.getHeight() - cutScreenHeight) / 2.0f);
        right = (int) (left + cutScreenWidth);
        bottom = (int) (top + cutScreenHeight);

        src = new Rect(left, top, right, bottom);

        left = 0;
        top = 0;
        right = canvas.getWidth();
        bottom = canvas.getHeight();

        dst = new Rect(left, top, right, bottom);

        canvas.drawBitmap(mScreenshotBitmap, src, dst, paint);

        // mask
        Bitmap maskBitmap = ((BitmapDrawable)(AppContext.getInstance().getResources().getDrawable(R.drawable.mask_share))).getBitmap();
        // The mask band starts at 720 - 280.014 = 439 after truncation.
        top = (int) (canvas.getHeight() - maskHeight);
        left = 0;
        right = canvas.getWidth();
        bottom = canvas.getHeight();
        src = new Rect(0, 0, maskBitmap.getWidth(),maskBitmap.getHeight());
        dst = new Rect(left, top, right, bottom);
        canvas.drawBitmap(maskBitmap, src, dst, paint);

        // icon
        matrix.reset();
        float ratio = iconSize / mIconBitmap.getWidth();
        matrix.postScale(ratio, ratio);
        // icon position in the bottom right corner
        float trans = 1135.9928F;
        float iconTop = 559.992F;
        matrix.postTranslate(trans, iconTop);
        canvas.drawBitmap(mIconBitmap, matrix, paint);

        // qrcode
        BitmapDrawable qrcode = (BitmapDrawable)(AppContext.getInstance().getResources().getDrawable(R.drawable.share_qrcode));
        // Same bottom-relative offsets as portrait: top 495 and bottom 679 on the 720-pixel
        // height.
        qrcode.setBounds((int)qrCodeLeft, (int)(canvas.getHeight() - qrCodeTop), (int)(qrCodeLeft + qrCodeSize), (int)(canvas.getHeight() - qrCodeBottom));
        qrcode.draw(canvas);

        // gameName
        String text = mGame.getName();
        TextPaint textPaint = new TextPaint(paint);
        textPaint.setColor(AppContext.getInstance().getResources().getColor(R.color.color_8));
        textPaint.setTypeface(AppContext.getInstance().defaultTypeface);
        textPaint.setFakeBoldText(true);
        textPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(gameNameSize);
        // ellipsize text
        float textMaxWidth = trans - padding - qrcode.getBounds().right - padding;
        text = TextUtils.ellipsize(text, textPaint, textMaxWidth, TextUtils.TruncateAt.END).toString();
        Rect textBound = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), textBound);
        float textTrans = trans - textBound.width() - margin;
        float gameNameTans = iconTop + textBound.height();
        canvas.drawText(text, textTrans, gameNameTans, textPaint);

        // tag
        ArrayList<String> tags = mGame.GetTags();
        if (tags != null && tags.size() > 0) {
            text = "";
            int length = tags.size();
            for (int i = 0; i < length; i++) {
                text += tags.get(i);
                if (i < length - 1) {
                    text += " | ";
                }
            }
            paint.setColor(AppContext.getInstance().getResources().getColor(R.color.color_8));
            paint.setTypeface(AppContext.getInstance().defaultTypeface);
            paint.setFlags(Paint.ANTI_ALIAS_FLAG);
            paint.setTextSize(tagTextSize);
            textBound = new Rect();
            paint.getTextBounds(text, 0, text.length(), textBound);
            // Tag and share lines end padding pixels left of the icon, while the name ends margin
            // pixels left of it.
            textTrans = trans - textBound.width() - padding;
            float tagTextTrans = gameNameTans + margin + textBound.height();
            canvas.drawText(text, textTrans, tagTextTrans, paint);
        }

        // share text
        paint.setColor(AppContext.getInstance().getResources().getColor(R.color.color_5));
        paint.setTypeface(AppContext.getInstance().defaultTypeface);
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(shareTextSize);
        String shareText = "游品位  每天为您推荐最有品位的游戏";
        textBound = new Rect();
        paint.getTextBounds(shareText, 0, shareText.length(), textBound);
        textTrans = trans - textBound.width() - padding;
        float shareTextTrans = canvas.getHeight() - qrCodeBottom;
        canvas.drawText(shareText, textTrans, shareTextTrans, paint);

        return target;
    }

    /**
     * Decodes a drawable and saves it synchronously on the calling thread, so the callback fires
     * before this returns; 0 is rejected because it is never a valid resource id.
     */
    public boolean shareResource(int resourceId, ShareCallback callback) {
        if (resourceId == 0) {
            return false;
        }
        mShareCallback = callback;
        Bitmap bitmap = BitmapFactory.decodeResource(AppContext.getInstance().getResources(), resourceId);
        saveBitmap(bitmap);
        // Recycled after saving, because saveBitmap has already written either this bitmap or its
        // opaque copy.
        bitmap.recycle();
        return true;
    }

    /**
     * Requires an icon URI and at least one screenshot, then starts the icon fetch. True only
     * means the chain has started; the result arrives later through the callback.
     */
    public boolean shareGame(Game game, ShareCallback callback) {
        if (game == null || game.GetIconURI() == null || game.mScreens == null || game.mScreens.size() == 0) {
            return false;
        }
        mGame = game;
        mShareCallback = callback;
        mIconUri = mGame.GetIconURI();
        // Only the first screenshot is used.
        mScreenshotUrl = mGame.mScreens.get(0).getUrl();
        fetchImage(mIconUri, mIconDataSubscriber);
        return true;
    }

    /**
     * Rejects a URL that CommonUtils.isEmpty reports as empty, and otherwise fetches that single
     * image asynchronously.
     */
    public boolean shareUrl(String url, ShareCallback callback) {
        if (CommonUtils.isEmpty(url)) {
            return false;
        }
        mShareCallback = callback;
        mQrCodeUrl = url;
        fetchImage(mQrCodeUrl, mSingleImageDataSubscriber);
        return true;
    }

    /**
     * Decodes the URL through the Fresco pipeline and delivers the result on the background
     * executor from the app's pipeline config, so subscriber work, rendering and file writing all
     * run off the caller's thread.
     */
    private void fetchImage(String url, BaseBitmapDataSubscriber dataSubscriber) {
        ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url)).build();
        DataSource<CloseableReference<CloseableImage>> dataSource =
                Fresco.getImagePipeline().fetchDecodedImage(imageRequest, null);
        dataSource.subscribe(dataSubscriber, AppContext.getInstance().getImagePipelineConfig()
                .getExecutorSupplier().forBackgroundTasks());
    }


	/**
	 * Scales the decoded file so its longer side is 150 pixels and keeps its aspect: 600x400
	 * becomes 150x100, and 100x50 is enlarged to 150x75. Returns null if the file does not decode.
	 */
	public static Bitmap loadThumbnail(String path) {
		Bitmap bitmap = BitmapFactory.decodeFile(path);
		if (bitmap == null)
			return null;
		float scale = 150f / Math.max(bitmap.getWidth(), bitmap.getHeight());
		return Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * scale), (int) (bitmap.getHeight() * scale), true);
	}

	/**
	 * Encodes to JPEG at quality 90 in memory. Recycling happens after compress has written the
	 * bytes, so the returned array is unaffected.
	 */
	public static byte[] compressToJpeg(Bitmap bitmap, boolean recycle_bitmap) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
		if (recycle_bitmap)
			bitmap.recycle();
		byte[] image = stream.toByteArray();
		try {
			stream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return image;
	}

}
