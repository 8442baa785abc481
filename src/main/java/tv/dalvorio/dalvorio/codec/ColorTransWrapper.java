/*
 * Abstract RGB-to-YUV converter for a fixed frame size. getInstance maps a type constant to a
 * RenderScript-backed planar or semi-planar subclass; callers then run transform once per frame
 * and call destroy once at the end.
 */
package tv.dalvorio.dalvorio.codec;

import android.content.Context;

public abstract class ColorTransWrapper {
    public static final int TYPE_RGB_TO_420P = 0x00;
    public static final int TYPE_RGB_TO_420SP = 0x01;

    /**
     * Frame size is fixed at construction, and subclasses size their buffers and output from it.
     */
    private final int mWidth;
    private final int mHeight;

    protected ColorTransWrapper(int w, int h) {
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
     * Any type other than the two constants returns null.
     */
    public static ColorTransWrapper getInstance(Context context, int type, int w, int h) {
        ColorTransWrapper ret = null;
        switch (type) {
            case TYPE_RGB_TO_420P:
                ret = new ColorTransWrapperYuv420P(context, w, h);
                break;
            case TYPE_RGB_TO_420SP:
                ret = new ColorTransWrapperYuv420SP(context, w, h);
                break;
        }
        return ret;
    }

    public abstract void destroy();
    public abstract void transform(int[] rgba, int in_offset, int in_size, byte[] yuv, boolean flip, boolean isBgr);

}
