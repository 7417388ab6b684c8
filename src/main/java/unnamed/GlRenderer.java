/*
 * Renderer used to reach a live GL context: on surface creation it caches the maximum texture size
 * and hands GL to device-info collection, and each frame clears to opaque white.
 */
package unnamed;

import android.opengl.GLSurfaceView;

import com.netease.bluebox.api.ApiService;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GlRenderer implements GLSurfaceView.Renderer {
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        DeviceInfo.cacheMaxTextureSize(gl);
        ApiService.getInstance().collectDeviceInfo(gl);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
    }


    @Override
    public void onDrawFrame(GL10 gl) {
        gl.glClearColor(1.0f, 1.0f, 1.0f, 1.0f);
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
    }
}
