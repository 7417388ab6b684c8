/*
 * Turns image source strings into sized image URLs, loads images into Fresco drawee views, and
 * handles a few image chores: tinting views, picking images, copying picked files, decoding
 * bitmaps and reading EXIF rotation. applyImagePreset appends a "?fop=imageView/..." query chosen
 * by a preset number, and callers can pass the result to the loadImage* methods. Each loadImage*
 * overload fills in defaults and ends in loadImageFull, which builds the ImageRequest and
 * controller. If the caller gives no listener, load failures are sent to EventTracker as a
 * stack-trace string. The helpers hold no state of their own; shared context comes from
 * AppContext.getInstance().
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.netease.bluebox.AppContext;
import com.netease.bluebox.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;

/**
 * Image helper
 */
public class ImageHelper {

    /**
     * Builds the query as mode, width and height; for example (0, 216, 216) gives
     * "?fop=imageView/0/w/216/h/216". The result starts with "?", so callers append it straight to
     * the source URL.
     */
    private static String fopSizeParams(int from, int toW, int toH) {
        StringBuilder builder = new StringBuilder();
        builder.append("?fop=imageView/");
        builder.append(from).append("/w/").append(toW).append("/h/")
                .append(toH);
        return builder.toString();
    }

    /**
     * Same as fopSizeParams with a JPEG format and quality appended; for example (0, 540, 342, 80)
     * gives "?fop=imageView/0/w/540/h/342/f/jpeg/q/80".
     */
    private static String fopSizeQualityParams(int from, int toW, int toH,
            int quality) {
        StringBuilder builder = new StringBuilder();
        builder.append("?fop=imageView/");
        builder.append(from).append("/w/").append(toW).append("/h/")
                .append(toH).append("/f/jpeg/q/").append(quality);

        return builder.toString();
    }

    /**
     * Passes -1 for width and height. Of the presets, only 7 and 8 read those values.
     */
    public static String withImagePreset(String src, int preset) {
        return applyImagePreset(src, preset, -1, -1);
    }

    /**
     * A null src is returned as is, and a preset with no case returns src unchanged. Otherwise
     * each case appends one fop query to src, using fixed sizes, the device texture limit or the
     * caller's width and height.
     */
    public static String applyImagePreset(String src, int preset, int width,
            int height) {
        String url;
        if (src == null) {
            return src;
        }

        // The literal text "null" is treated as no image, so the result is null rather than a URL.
        if (src.equals("null"))
            url = null;
        else {
            switch (preset) {
                case 1:
                    url = src + fopSizeQualityParams(0, 540, 342, 80);
                    break;
                case 6:
                    url = src + fopSizeParams(0, 216, 216);
                    break;
                // Limits the image's long side to the device's maximum texture size, using the
                // text form from DeviceInfo.
                case 0:
                    url = src + "?fop=imageView/2/l/"
                            + DeviceInfo.getMaxTextureSizeText();
                    break;
                case 9:
                    // Converts the screen width from pixels to dp using the system display
                    // density, cutting off any fraction. For example, 1080 px at density 3.0 gives
                    // 360, so the query becomes "?fop=imageView/3/w/336/h/120" after taking off
                    // 24.
                    int screenWidth = (int)(CommonUtils
                            .getScreenWidth() / Resources.getSystem()
                            .getDisplayMetrics().density);
                    StringBuilder builder = new StringBuilder();
                    builder.append(src);
                    builder.append("?fop=imageView/");
                    builder.append(3).append("/w/")
                            .append(screenWidth - 24)
                            .append("/h/120");
                    url = builder.toString();
                    break;
                case 4:
                    url = src + fopSizeQualityParams(0, 405, 720, 80);
                    break;
                case 5:
                    url = src + fopSizeQualityParams(0, 243, 162, 90);
                    break;
                case 7:
                    // limit the longer side when the image exceeds the max texture size
                    if (width > DeviceInfo.getMaxTextureSize()
                            || height > DeviceInfo.getMaxTextureSize()) {
                        // For example, with a 5000 px wide image and a texture limit of 4096, this
                        // branch adds "/l/<limit>/s/800" rather than using the plain width form
                        // below.
                        builder = new StringBuilder();
                        builder.append(src);
                        builder.append("?fop=imageView/");
                        builder.append(2).append("/l/")
                                .append(DeviceInfo.getMaxTextureSizeText())
                                .append("/s/")
                                .append("800");
                        url = builder.toString();
                    } else {
                        // When both sides fit within the texture limit, only a width of 800 is
                        // requested.
                        builder = new StringBuilder();
                        builder.append(src);
                        builder.append("?fop=imageView/");
                        builder.append(2).append("/w/")
                                .append("800");
                        url = builder.toString();
                    }
                    break;
                case 8:
                    // Uses mode 1 with the caller's own size at quality 90; for example, 300 by
                    // 200 gives "?fop=imageView/1/w/300/h/200/f/jpeg/q/90".
                    url = src
                            + fopSizeQualityParams(1,
                            width, height, 90);
                    break;
                case 3:
                    url = src + fopSizeQualityParams(0,
                            720, 405, 80);
                    break;
                default:
                    url = src;
                    break;
            }
        }

        return url;
    }

    /**
     * Looks the URI up through the app's content resolver and reads the MediaStore DATA column. A
     * null URI returns null, and a null cursor throws IllegalArgumentException. A path is returned
     * only when the query yields exactly one row. getColumnIndexOrThrow throws if that column is
     * missing, and the cursor is still closed by the finally block.
     */
    public static String getFilePathFromUri(Uri uri) {
        String filePath = null;
        if (uri != null) {
            Cursor cursor = AppContext.getInstance().getContentResolver()
                    .query(uri, null, null, null, null);
            if (cursor == null) {
                throw new IllegalArgumentException("Query on " + uri
                        + " returns null result.");
            }

            try {
                // Zero rows or more than one row leave filePath as null.
                if ((cursor.getCount() != 1) || !cursor.moveToFirst()) {
                } else {
                    filePath = cursor.getString(cursor
                            .getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                }
            } finally {
                cursor.close();
            }
        }

        return filePath;
    }

    /**
     * Fallback images for null local images, unloaded image or load failed ones
     */
    public static void setFallbackImages(SimpleDraweeView draweeView, Drawable drawable) {
        // The same drawable serves as both the failure image and the placeholder, and both are
        // scaled with center-crop.
        draweeView.getHierarchy().setFailureImage(drawable, ScalingUtils.ScaleType.CENTER_CROP);
        draweeView.getHierarchy().setPlaceholderImage(drawable, ScalingUtils.ScaleType.CENTER_CROP);
    }

    public static void loadImage(SimpleDraweeView draweeView, String fileUrl) {
        // Goes through loadImageResized, so an empty URL shows the user_no_login drawable rather
        // than a blank view.
        loadImageResized(draweeView, fileUrl, null);
    }

    public static void loadImageResized(SimpleDraweeView draweeView, String fileUrl, ResizeOptions resizeOptions) {
        // Unlike loadImageFull, which clears the view when the URL is empty, this shows a default
        // resource drawable.
        if (CommonUtils.isEmpty(fileUrl)) {
            setResourceImage(draweeView, R.drawable.user_no_login);
        } else {
            loadImageFull(draweeView, fileUrl, null, true, resizeOptions);
        }
    }

    public static void loadImageDefault(SimpleDraweeView draweeView, String fileUrl) {
        // Ends in loadImageFull with tap-to-retry on and no resize. The only difference from
        // loadImage is that an empty URL clears the view.
        loadImageWithListener(draweeView, fileUrl, null);
    }

    public static void loadImageWithListener(
            SimpleDraweeView draweeView,
            String fileUrl,
            ControllerListener<? super ImageInfo> listener) {
        loadImageWithRetry(draweeView, fileUrl, listener, true);
    }

    public static void loadImageWithRetry(
            SimpleDraweeView draweeView,
            String fileUrl,
            ControllerListener<? super ImageInfo> listener,
            boolean enableTapToRetry) {
        // A null listener here makes loadImageFull install its own failure-reporting listener.
        loadImageFull(draweeView, fileUrl, listener, enableTapToRetry, null);
    }

    public static void loadImageFull(SimpleDraweeView draweeView,
                                     String fileUrl,
                                     ControllerListener<? super ImageInfo> listener,
                                     boolean enableTapToRetry,
                                     ResizeOptions resizeOptions) {
        // A null view is ignored without any error. An empty URL, or one with no scheme, clears
        // the view by setting a null URI, which drops any image shown earlier.
        if (draweeView == null) {
            return;
        }
        if (CommonUtils.isEmpty(fileUrl)) {
            draweeView.setImageURI((Uri) null);
            return;
        }
        Uri uri = Uri.parse(fileUrl);
        if ((uri.getScheme() == null)) {
            draweeView.setImageURI((Uri) null);
            return;
        }

        ImageRequestBuilder imageRequestBuilder = ImageRequestBuilder.newBuilderWithSource(uri);
        if (resizeOptions != null) {
            // ResizeOptions makes the pipeline downsample the decoded image toward the given size,
            // which saves memory for large sources.
            imageRequestBuilder.setResizeOptions(resizeOptions);
        }
        ImageRequest imageRequest = imageRequestBuilder.build();

        PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder();

        controllerBuilder.setImageRequest(imageRequest);
        // Animated images start playing as soon as they are set on the view.
        controllerBuilder.setAutoPlayAnimations(true);
        controllerBuilder.setTapToRetryEnabled(enableTapToRetry);

        if (listener != null) {
            controllerBuilder.setControllerListener(listener);
        } else {
            // The listener is a raw ControllerListener, so image info arrives as Object and is
            // cast to ImageInfo. Among these callbacks, only onFailure does any work; the handle*
            // methods are empty.
            controllerBuilder.setControllerListener(new ControllerListener() {
                @Override
                public void onSubmit(String id, Object callerContext) {
                }

                @Override
                public void onFinalImageSet(String id, Object imageInfo, Animatable animatable) {
                    handleFinalImage(id, (ImageInfo) imageInfo, animatable);
                }

                public void handleFinalImage(String id, ImageInfo imageInfo, Animatable animatable) {
                }

                @Override
                public void onIntermediateImageSet(String id, Object imageInfo) {
                    handleIntermediateImage(id, (ImageInfo) imageInfo);
                }

                public void handleIntermediateImage(String id, ImageInfo imageInfo) {
                }

                @Override
                public void onIntermediateImageFailed(String id, Throwable throwable) {
                }

                @Override
                public void onFailure(String id, Throwable throwable) {
                    // Writes the throwable's stack trace, then the trace of each cause down the
                    // chain, into one string.
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    throwable.printStackTrace(pw);
                    Throwable cause = throwable.getCause();
                    while (cause != null) {
                        cause.printStackTrace(pw);
                        cause = cause.getCause();
                    }
                    pw.close();
                    String crashInfo = sw.toString();

                    HashMap<String, Object> crash = new HashMap<>();
                    // The whole trace is sent under the single key "crashInfo".
                    crash.put("crashInfo", crashInfo);
                    EventTracker.getInstance().trackResourceCrash(crash);
                }

                @Override
                public void onRelease(String id) {
                }
            });
        }
        // Passing the view's current controller lets Fresco reuse it rather than building a new
        // one for each load.
        controllerBuilder.setOldController(draweeView.getController());

        draweeView.setController(controllerBuilder.build());
    }

    /**
     * Builds a URI with the "res" scheme and the resource id as its path, which Fresco loads as a
     * local resource.
     */
    public static void setResourceImage(SimpleDraweeView draweeView, int resourceId) {
        draweeView.setImageURI(new Uri.Builder()
                .scheme("res")
                .path(String.valueOf(resourceId))
                .build());
    }

    @SuppressWarnings("deprecation")
    public static void tintImageView(ImageView imageView) {
        if (imageView != null) {
            imageView.setColorFilter(AppContext
                    .getInstance().getResources().getColor(R.color.ColorImageMask), PorterDuff.Mode.SRC_ATOP);
        }
    }

    @SuppressWarnings("deprecation")
    public static void tintViewBackground(View view) {
        // Views with no background are skipped. The filter is set on the view's current background
        // drawable.
        if (view != null && view.getBackground() != null) {
            view.getBackground().setColorFilter(AppContext
                    .getInstance().getResources().getColor(R.color.ColorImageMask), PorterDuff.Mode.SRC_ATOP);
        }
    }

    /**
     * Tries ACTION_PICK first. If starting it throws, for example because no app handles it, it
     * tries again with ACTION_GET_CONTENT. If the second try also fails, the error is only
     * printed, so the activity gets no result for requestCode.
     */
    public static void pickImageFromActivity(Activity activity, int requestCode) {
        boolean errorFlag = false;
        try {
            Intent intent = new Intent(Intent.ACTION_PICK, null);
            intent.setDataAndType(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    "image/*");
            activity.startActivityForResult(intent, requestCode);
        } catch (Exception e) {
            errorFlag = true;
        }

        if (errorFlag) {
            try {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
                intent.setDataAndType(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        "image/*");
                activity.startActivityForResult(intent, requestCode);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same two-step intent fallback as pickImageFromActivity, but started from a support Fragment,
     * so the fragment receives the result for requestCode.
     */
    public static void pickImageFromFragment(Fragment fragment, int requestCode) {
        boolean errorFlag = false;
        try {
            Intent intent = new Intent(Intent.ACTION_PICK, null);
            intent.setDataAndType(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    "image/*");
            fragment.startActivityForResult(intent, requestCode);
        } catch (Exception e) {
            errorFlag = true;
        }

        if (errorFlag) {
            try {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
                intent.setDataAndType(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        "image/*");
                fragment.startActivityForResult(intent, requestCode);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * @return the copied file's path, or an empty string on failure
     */
    public static String copyUriToUploadFile(Uri data, String suffix) {
        // Returns "" when the URI is null, when it cannot be turned into a file, or when copying
        // throws. In the last case the error is logged.
        String dstPath = "";

        if (data == null) {
            return dstPath;
        }

        File uploadDir = AppContext.getInstance()
                .getDir("upload", Context.MODE_PRIVATE);
        // The target is "thread_" plus the suffix inside the app's private "upload" directory,
        // which Android names "app_upload". For example, the suffix "1.jpg" gives
        // ".../app_upload/thread_1.jpg".
        dstPath = uploadDir.getAbsolutePath() + File.separator + "thread_"
                + suffix;
        File srcFile = CommonUtils.uriToFile(data);
        if (srcFile == null) {
            return "";
        }

        try {
            CommonUtils.copyFile(srcFile, new File(dstPath));
        } catch (Exception e) {
            Logger.error(e.toString());
            return "";
        }

        return dstPath;
    }

    /**
     * @return null if failed
     */
    public static Bitmap decodeBitmapFromUri(Context context, Uri uri) {
        // Returns null when the stream cannot be opened, which raises an IOException, or when
        // BitmapFactory cannot decode it. The image is decoded at full size with no sampling.
        Bitmap bitmap = null;
        try {
            InputStream input = context.getContentResolver()
                    .openInputStream(uri);
            bitmap = BitmapFactory.decodeStream(input);
            if (input != null) {
                input.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    /**
     * Maps the EXIF orientation to clockwise degrees; for example, ORIENTATION_ROTATE_90 gives 90.
     * An unreadable file gives 0, and so do orientations that are not pure rotations, such as
     * flips.
     */
    public static int readExifRotation(String filePath) {
        int ret = 0;
        ExifInterface exif = null;
        try {
            exif = new ExifInterface(filePath);
        } catch (IOException e) {
            exif = null;
        }

        if (exif != null) {
            int exifOrientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);

            switch (exifOrientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    ret = 90;
                    break;

                case ExifInterface.ORIENTATION_ROTATE_180:
                    ret = 180;
                    break;

                case ExifInterface.ORIENTATION_ROTATE_270:
                    ret = 270;
                    break;
                case ExifInterface.ORIENTATION_NORMAL:
                    break;
                default:
                    break;
            }
        }

        return ret;
    }
}
