package unnamed;

import android.net.Uri;

import java.io.File;

/**
 * Image cache keys: a local image is cached under its file uri.
 */
public class AvatarHelper {

    public static String getCacheKey(String path) {
        return Uri.fromFile(new File(path)).toString();
    }
}
