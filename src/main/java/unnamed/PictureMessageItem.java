package unnamed;

import android.app.Activity;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.netease.bluebox.R;
import com.netease.bluebox.activity.ImagePagerActivity;
import com.netease.nimlib.sdk.msg.attachment.FileAttachment;
import com.netease.nimlib.sdk.msg.attachment.ImageAttachment;

import java.io.File;
import java.util.ArrayList;

/**
 * 图片消息显示ViewHolder
 */
public class PictureMessageItem extends ChatMessageItem {

    SimpleDraweeView imageView;

    TextView progressText;

    /**
     * Updated only when the image size is known, and passed to the pager.
     */
    boolean isPortrait = true;//图片是否为竖向的
    ArrayList<String> imageUrls = new ArrayList<>();

    @Override
    protected int getContentLayoutId() {
        return R.layout.nim_picture_content;
    }

    @Override
    protected void initContent() {
        imageView = findItemView(R.id.image);
        //图片tint色
        ImageHelper.tintImageView(imageView);
        progressText = findItemView(R.id.progress_text);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing until a bind has produced a URL. The list is rebuilt from the
                // attachment's current paths before the pager opens.
                if (imageUrls == null || imageUrls.isEmpty()) {
                    return;
                }
                updateImageUrls();
                ImagePagerActivity.start((Activity) v.getContext(), 0, imageUrls, isPortrait, true);
            }
        });
    }

    @Override
    protected void bindContent() {
        // The size is read from the same file that is shown, so the layout matches the displayed
        // image.
        File thumbFile = getThumbFile();
        int[] bounds = getImageSize(thumbFile);
        applySize(bounds);
        showImage(thumbFile);
        updateImageUrls();
    }
    /**
     * The thumbnail path is preferred over the original path. Returns null when both are empty.
     */
    private File getThumbFile() {
        ImageAttachment attachment = (ImageAttachment) message.getAttachment();
        String path = null;
        if (attachment != null) {
            if (!CommonUtils.isEmpty(attachment.getThumbPath())) {
                path = attachment.getThumbPath();
            } else if (!CommonUtils.isEmpty(attachment.getPath())) {
                path = attachment.getPath();
            }
        }
        return path == null ? null : new File(path);
    }

    private void showImage(File thumbFile) {
        if (thumbFile != null) {
            Uri uri = Uri.fromFile(thumbFile);
            imageView.setImageURI(uri);
        } else {
            imageView.setImageURI((Uri) null);
        }
    }


    /**
     * Returns {width, height}, or {0, 0} when there is no file.
     */
    int[] getImageSize(File image) {
        return image == null ? new int[]{0, 0} : BitmapDecoder.getImageSize(image);
    }

    private void applySize(int[] bounds) {
        // A zero width means the size is unknown, and the existing layout params are kept.
        if (bounds[0] == 0) {
            return;
        }
        imageView.setAspectRatio(((float) bounds[0]) / bounds[1]);
        int width = bounds[0];
        int height = bounds[1];
        isPortrait = height > width;

        // First the image shrinks to fit the maximum box, never enlarging. At 165 px max, 1000x100
        // becomes 165x16, with int truncation from 16.5.
        float scale1 = ((float) getMaxWidth()) / width;
        float scale2 = ((float) getMaxHeight()) / height;
        float scale = scale1 < scale2 ? scale1 : scale2;

        if (scale < 1) {
            width *= scale;
            height *= scale;
        }

        // Then it grows until both sides reach the minimum, and the larger ratio wins. 165x16
        // grows by 67/16 = 4.1875 to 690x67, so the minimum takes priority over the maximum.
        scale1 = ((float) getMinWidth()) / width;
        scale2 = ((float) getMinHeight()) / height;
        scale = scale1 > scale2 ? scale1 : scale2;

        if (scale > 1) {
            width *= scale;
            height *= scale;
        }

        FrameLayout.LayoutParams imageParams = (FrameLayout.LayoutParams) imageView.getLayoutParams();
        // Creates params only when the view has none yet.
        imageParams = imageParams == null ? new FrameLayout.LayoutParams(width, height) : imageParams;
        imageParams.width = width;
        imageParams.height = height;
        imageView.setLayoutParams(imageParams);
    }

    /**
     * The original file is preferred for full-screen viewing, with the thumbnail as fallback. The
     * list holds at most one URL.
     */
    private void updateImageUrls() {
        imageUrls.clear();
        FileAttachment attachment = (FileAttachment) message.getAttachment();

        if (attachment != null) {
            String origPath = attachment.getPath();
            String thumbPath = attachment.getThumbPath();
            if (!CommonUtils.isEmpty(origPath)) {
                File file = new File(origPath);
                if (file != null) {
                    imageUrls.add(Uri.fromFile(file).toString());
                }
            } else if (!CommonUtils.isEmpty(thumbPath)) {
                File file = new File(thumbPath);
                if (file != null) {
                    imageUrls.add(Uri.fromFile(file).toString());
                }
            }
        }
    }

    /**
     * Box limits used by applySize: 165dp maximum and 67dp minimum per side.
     */
    private int getMaxWidth() {
        return CommonUtils.dpToPxDefault(165);
    }

    private int getMaxHeight() {
        return CommonUtils.dpToPxDefault(165);
    }

    private int getMinWidth() {
        return CommonUtils.dpToPxDefault(67);
    }

    private int getMinHeight() {
        return CommonUtils.dpToPxDefault(67);
    }
}
