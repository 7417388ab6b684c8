/*
 * Measures and decodes images from a file path or an input stream at reduced resolution to limit
 * memory use. A sized decode first reads only the image bounds. It passes the width and height,
 * with the requested size, to SampleSizeCalculator to get a sample size, then decodes in RGB_565
 * with that sample size. The stream route must read bounds and pixels from one stream, so it marks
 * the stream and resets it between the two reads. Out-of-memory errors while decoding are caught
 * and printed, and the caller gets null.
 */
package unnamed;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class BitmapDecoder {

    /**
     * With inJustDecodeBounds set, decodeFile fills only outWidth and outHeight and allocates no
     * pixels; if the file cannot be decoded, BitmapFactory reports -1 for both.
     */
    public static int [] getImageSize(String path) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return new int[] { options.outWidth, options.outHeight };
    }

    /**
     * RGB_565 stores 2 bytes per pixel with no alpha. For example, a 4000x3000 image with sample
     * size 4 decodes to about 1000x750, roughly 1.5 MB. An out-of-memory error on this first
     * decode returns null at once and skips the fallback.
     */
    public static Bitmap decodeSampled(String path, int sampleSize) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig =  Bitmap.Config.RGB_565;
        options.inSampleSize = sampleSize;
        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeFile(path, options);
        } catch (OutOfMemoryError oom) {
            oom.printStackTrace();
            return null;
        }
        return decodeFallback(bitmap, options, path);
    }

    @TargetApi(11)
    private static Bitmap decodeFallback(Bitmap bitmap, BitmapFactory.Options options, String path) {
        // If options carry an inBitmap that the decode did not return, that bitmap is recycled and
        // cleared so the retry below does not reuse it.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB && bitmap != options.inBitmap && options.inBitmap != null) {
            options.inBitmap.recycle();
            options.inBitmap = null;
        }
        // A null result gets one retry with the same options; an out-of-memory error there is
        // swallowed and null is returned.
        if (bitmap == null) {
            try {
                bitmap = BitmapFactory.decodeFile(path, options);
            } catch (OutOfMemoryError oom) {
                oom.printStackTrace();
            }
        }
        return bitmap;
    }

    /**
     * The stream is closed in finally even after a successful measure; {0, 0} is returned only
     * when the file cannot be opened.
     */
    public static int [] getImageSize(File file) {
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file);
            return getImageSize(inputStream);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return new int[] {0, 0};
    }


    /**
     * Reading the bounds advances the stream past the header, so a later decode from the same
     * stream needs a mark and reset first, as decodeSampled does.
     */
    public static int [] getImageSize(InputStream inputStream) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(inputStream, null, options);
        return new int[] { options.outWidth, options.outHeight };
    }

    public static Bitmap decodeSampled(InputStream inputStream, int requestWidth, int requestHeight) {

        final BitmapFactory.Options options = new BitmapFactory.Options();

        options.inPreferredConfig =  Bitmap.Config.RGB_565;
        // Reading the bounds consumes the stream, so it is marked first and reset to the image
        // data for the decode below.
        if (!inputStream.markSupported()) {
            inputStream = new BufferedInputStream(inputStream);
        }
        // The limit of Integer.MAX_VALUE keeps the mark valid however many bytes the bounds read
        // consumes, at the cost of buffering those bytes.
        inputStream.mark(Integer.MAX_VALUE);
        options.inSampleSize = computeSampleSize(inputStream, requestWidth, requestHeight);
        Bitmap bitmap = null;
        try {
            // An IOException from reset is caught, and null is returned.
            inputStream.reset();
            bitmap = BitmapFactory.decodeStream(inputStream, null, options);
        } catch (OutOfMemoryError oom) {
            oom.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    /**
     * The file is read twice, once for bounds and once for pixels, so it must not change between
     * the two reads.
     */
    public static Bitmap decodeSampled(String path, int requestWidth, int requestHeight) {
        final int sampleSize = computeSampleSize(path, requestWidth, requestHeight);
        return decodeSampled(path, sampleSize);

    }

    /**
     * The stream is left positioned after the bounds read; callers that decode afterwards must
     * have marked it first.
     */
    public static int computeSampleSize(InputStream inputStream,
                                        int requestWidth, int requestHeight) {
        int [] size = getImageSize(inputStream);
        return SampleSizeCalculator.calculate(size[0], size[1], requestWidth, requestHeight);
    }

    public static int computeSampleSize(String path,
                                        int requestWidth, int requestHeight) {
        int [] size = getImageSize(path);
        return SampleSizeCalculator.calculate(size[0], size[1], requestWidth, requestHeight);
    }
}
