package unnamed;

import java.io.File;

/**
 * Told by VideoProxyServer how much of a proxied video is in its cache file.
 */
public interface ProxyCacheListener {

    /**
     * percentsAvailable: 0-100 of the video's bytes cached so far in file.
     */
    void onCacheProgress(File file, String url, int percentsAvailable);
}
