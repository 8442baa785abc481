package tv.dalvorio.dalvorio.camera;

import android.graphics.Bitmap;

/**
 * Turns camera frames of a fixed w x h into bitmaps. Subclasses hold the native resources for one
 * frame format.
 */
public abstract class YUVTrans {

    private final int mWidth;
    private final int mHeight;

    protected YUVTrans(int w, int h) {
        mWidth = w;
        mHeight = h;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    /**
     * Returns a new bitmap for one frame of the size given at construction.
     */
    public abstract Bitmap transform(byte[] yuv);

    /**
     * Frees native resources; the transform must not be used afterwards.
     */
    public abstract void release();

}
