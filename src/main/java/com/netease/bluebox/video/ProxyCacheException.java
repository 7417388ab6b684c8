/*
 * A checked exception for failures in the video proxy cache that can carry the VideoData of the
 * video involved. Only the three-argument constructor sets it, so it is null otherwise.
 */
package com.netease.bluebox.video;

import unnamed.VideoProxyServer;

public class ProxyCacheException extends Exception {


    public VideoProxyServer.VideoData mVideoData;

    public ProxyCacheException(String message) {
        super(message);
    }

    public ProxyCacheException(String message, Throwable cause) {
        super(message, cause);
    }

    public ProxyCacheException(Throwable cause) {
        super(cause);
    }

    public ProxyCacheException(String message, Throwable cause, VideoProxyServer.VideoData video) {
        super(message, cause);
        mVideoData = video;
    }

}
