/*
 * Launches the splash activity from the app's launch intent, finds the KzGLSurfaceView among its
 * content root's children, and calls that view's renderer onSurfaceCreated directly with a proxy
 * GL10. The size the renderer probes is then read back through DeviceInfo, both as a number and as
 * text.
 */
package com.netease.bluebox.opengl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.view.ViewGroup;

import com.netease.bluebox.activity.Welcome;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

import unnamed.DeviceInfo;

/** The GL probe: the first screen holds the GL view whose renderer reads the max texture size. */
@RunWith(RobolectricTestRunner.class)
public class KzGLSurfaceViewTest {

    @Test
    public void theSplashProbesTheMaxTextureSize() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ViewGroup splash = (ViewGroup) ((ViewGroup) Robolectric.buildActivity(Welcome.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get()
                .findViewById(android.R.id.content)).getChildAt(0);
        KzGLSurfaceView probe = null;
        for (int i = 0; i < splash.getChildCount(); i++) {
            // There is no break, so if more than one child matched, the last one would be kept.
            probe = splash.getChildAt(i) instanceof KzGLSurfaceView ? (KzGLSurfaceView) splash.getChildAt(i) : probe;
        }
        assertNotNull(probe);
        // no GL thread draws here: the renderer gets a GL that answers GL_MAX_TEXTURE_SIZE
        GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[]{GL10.class}, (p, m, args) -> {
            if (m.getName().equals("glGetIntegerv") && (Integer) args[0] == GL10.GL_MAX_TEXTURE_SIZE) {
                ((int[]) args[1])[(Integer) args[2]] = 4096;
            }
            return null;
        });
        probe.renderer.onSurfaceCreated(gl, null);
        assertEquals(4096, DeviceInfo.getMaxTextureSize());
        assertEquals("4096", DeviceInfo.getMaxTextureSizeText());
    }
}
