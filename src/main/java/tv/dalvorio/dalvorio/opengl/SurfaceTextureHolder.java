/*
 * Pairs a GL texture name with a SurfaceTexture bound to it and lazily wraps that in a Surface.
 * The Surface is kept only through a weak reference.
 */
package tv.dalvorio.dalvorio.opengl;

import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.view.Surface;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

public class SurfaceTextureHolder {
    private SurfaceTexture surfaceTexture;
    private int textureId;
    private Reference<Surface> surfaceRef;

    private  SurfaceTextureHolder(SurfaceTexture st, int textureId) {
        this.surfaceTexture = st;
        this.textureId = textureId;
    }

    /**
     * Generates all texture names in one glGenTextures call, so it needs a current GL context on
     * the calling thread.
     */
    public static SurfaceTextureHolder[] create(int count) {
        int[] ids = new int[count];
        SurfaceTextureHolder[] ret = new SurfaceTextureHolder[count];
        GLUtils.checkGlError("start creating textures");
        GLES20.glGenTextures(count, ids, 0);
        GLUtils.checkGlError("finish creating textures ");
        for (int i = 0; i < count; i++) {
            SurfaceTexture st = new SurfaceTexture(ids[i]);
            ret[i] = new SurfaceTextureHolder(st, ids[i]);
        }
        return ret;
    }

    public int getId() {
        return textureId;
    }

    public SurfaceTexture getTexture() {
        return surfaceTexture;
    }

    /**
     * The Surface is released only if it is still reachable and valid.
     */
    public void release() {
        surfaceTexture.release();
        Surface s = surfaceRef != null ? surfaceRef.get() : null;
        if (s != null && s.isValid()) {
            s.release();
        }
    }

    public void setDefaultBufferSize(int width, int height) {
        surfaceTexture.setDefaultBufferSize(width, height);
    }

    /**
     * The Surface is built on the first call only. Once the weak reference has cleared, or the
     * Surface is invalid, this returns null and does not rebuild it.
     */
    public Surface getSurface() {
        Surface s;
        if (surfaceRef == null) {
            s = new Surface(surfaceTexture);
            surfaceRef = new WeakReference<Surface>(s);
        } else {
            s = surfaceRef.get();
        }
        if (s != null && !s.isValid()) {
            s = null;
        }
        return s;
    }

    public void setOnFrameAvailableListener(SurfaceTexture.OnFrameAvailableListener l) {
        surfaceTexture.setOnFrameAvailableListener(l);
    }
}
