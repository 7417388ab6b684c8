/*
 * A ProxyCacheException subtype for interruption that passes each constructor's arguments straight
 * to the parent, so a catch block can single it out by type.
 */
package com.netease.bluebox.video;

public class InterruptedProxyCacheException extends ProxyCacheException {

    public InterruptedProxyCacheException(String message) {
        super(message);
    }

    public InterruptedProxyCacheException(String message, Throwable cause) {
        super(message, cause);
    }

    public InterruptedProxyCacheException(Throwable cause) {
        super(cause);
    }
}
