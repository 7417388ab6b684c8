/*
 * A GLSurfaceView that renders with a GlRenderer through an OpenGL ES 2 client setup. The EGL
 * config chooser is told that no depth buffer is needed. Only the XML-inflation constructor
 * installs EglContextFactory, which asks EGL for a version 3 context when the device reports a
 * high enough version and otherwise for version 2. The context factory and config chooser must be
 * set before setRenderer, which GLSurfaceView enforces.
 */
package com.netease.bluebox.opengl;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

import unnamed.DeviceInfo;
import unnamed.GlRenderer;
import unnamed.Logger;

public class KzGLSurfaceView extends GLSurfaceView {

    GlRenderer renderer;

    public KzGLSurfaceView(final Context context) {
        super(context);
        this.setEGLContextClientVersion(2);
        this.setEGLConfigChooser(false);
        renderer = new GlRenderer();
        this.setRenderer(renderer);
    }

    public KzGLSurfaceView(final Context context, AttributeSet attrs) {
        super(context, attrs);

        this.setEGLContextClientVersion(2);
        this.setEGLContextFactory(new EglContextFactory());
        this.setEGLConfigChooser(false);

        renderer = new GlRenderer();
        this.setRenderer(renderer);
    }

    static class EglContextFactory implements EGLContextFactory {

        /**
         * EGL10 does not define the client-version attribute, so its key value is kept here for
         * the attribute list.
         */
        private static int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

        private EglContextFactory() {
        }

        @Override
        public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config) {

            int glVersionCode = DeviceInfo.getGlEsVersionCode();

            Logger.d("creating OpenGL ES " + (glVersionCode >= 0x30000 ? 3 : 2) + " context");

            // The attribute list holds key/value pairs ended by EGL_NONE. For example, a code of
            // 0x30000 gives {0x3098, 3, EGL_NONE}, and any lower code requests version 2.
            int[] attrib_list = {
                    EGL_CONTEXT_CLIENT_VERSION, glVersionCode >= 0x30000 ? 3 : 2,
                    EGL10.EGL_NONE
            };

            return egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, attrib_list);
        }

        @Override
        public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
            egl.eglDestroyContext(display, context);
        }
    }
}
