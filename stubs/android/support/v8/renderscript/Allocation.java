// Stands in for the RenderScript support library's memory block (android.support.v8.renderscript):
// a real byte buffer of its Type's cells, row after row. Bitmaps go in and out as R, G, B, A bytes
// per pixel; ints as little-endian bytes, as on the devices.
package android.support.v8.renderscript;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Allocation {
    private final Type mType;
    private final byte[] mData;

    private Allocation(Type type) {
        mType = type;
        mData = new byte[type.getCount() * type.getElement().getBytesSize()];
    }

    public static Allocation createTyped(RenderScript rs, Type type) {
        return new Allocation(type);
    }

    public static Allocation createFromBitmap(RenderScript rs, Bitmap b) {
        final Allocation a = new Allocation(new Type.Builder(rs, Element.RGBA_8888(rs))
                .setX(b.getWidth()).setY(b.getHeight()).create());
        a.copyFrom(b);
        return a;
    }

    public Type getType() {
        return mType;
    }

    public void copyFrom(byte[] d) {
        System.arraycopy(d, 0, mData, 0, mData.length);
    }

    public void copyTo(byte[] d) {
        System.arraycopy(mData, 0, d, 0, mData.length);
    }

    public void copyFrom(Bitmap b) {
        final int w = b.getWidth(), h = b.getHeight();
        final int[] pixels = new int[w * h];
        b.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int i = 0; i < pixels.length; i++) {
            mData[4 * i] = (byte) (pixels[i] >> 16);
            mData[4 * i + 1] = (byte) (pixels[i] >> 8);
            mData[4 * i + 2] = (byte) pixels[i];
            mData[4 * i + 3] = (byte) (pixels[i] >>> 24);
        }
    }

    public void copyTo(Bitmap b) {
        final int w = b.getWidth(), h = b.getHeight();
        final int[] pixels = new int[w * h];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = (mData[4 * i + 3] & 0xff) << 24 | (mData[4 * i] & 0xff) << 16
                    | (mData[4 * i + 1] & 0xff) << 8 | (mData[4 * i + 2] & 0xff);
        }
        b.setPixels(pixels, 0, w, 0, 0, w, h);
    }

    /**
     * off and count are in cells of this allocation.
     */
    public void copy1DRangeFrom(int off, int count, int[] d) {
        final int size = mType.getElement().getBytesSize();
        ByteBuffer.wrap(mData, off * size, count * size).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer()
                .put(d, 0, count * size / 4);
    }

    /**
     * Cells are counted over the whole buffer, whatever the dimensions.
     */
    public void copy1DRangeFrom(int off, int count, Allocation data, int dataOff) {
        final int size = mType.getElement().getBytesSize();
        System.arraycopy(data.mData, dataOff * size, mData, off * size, count * size);
    }

    /**
     * Copies a w x h window of data, at (dataXoff, dataYoff), to (xoff, yoff) here.
     */
    public void copy2DRangeFrom(int xoff, int yoff, int w, int h, Allocation data, int dataXoff, int dataYoff) {
        final int size = mType.getElement().getBytesSize();
        for (int row = 0; row < h; row++) {
            System.arraycopy(data.mData, ((dataYoff + row) * data.mType.getX() + dataXoff) * size,
                    mData, ((yoff + row) * mType.getX() + xoff) * size, w * size);
        }
    }

    public void destroy() {
    }
}
