/*
 * Converts one YV12 frame of a fixed size into a new ARGB_8888 Bitmap with the yv12ToRGB
 * RenderScript kernel. The constructor allocates one buffer for the whole frame and one per chroma
 * plane, binds all three to the script, and computes where V and U start. Each transform copies
 * the frame in, splits out the chroma planes, runs the kernel into an RGBA grid, and copies that
 * into a fresh bitmap.
 */
package tv.dalvorio.dalvorio.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.Type;

import tv.dalvorio.dalvorio.R;
import tv.dalvorio.dalvorio.ScriptC_yv12ToRGB;

public class YV12Trans extends YUVTrans {
    private final RenderScript mRs;
    private final ScriptC_yv12ToRGB mScript;
    private final Allocation mAllocIn, mAllocInU, mAllocInV, mAllocOut;

    /**
     * Example, 640x480: mSizeVU 76800, mOffsetV 307200, mOffsetU 384000.
     */
    private final int mSizeVU, mOffsetV, mOffsetU;

    public YV12Trans(Context c, int width, int height) {
        super(width, height);
        mRs = RenderScript.create(c);
        mScript = new ScriptC_yv12ToRGB(mRs, c.getResources(), R.raw.yv12torgb);
        mAllocIn = Allocation.createTyped(
                mRs,
                new Type.Builder(mRs, Element.U8(mRs)).setX(width)
                        .setY((height >> 1) + height).create());
        mAllocInU = Allocation.createTyped(
                mRs,
                new Type.Builder(mRs, Element.U8(mRs)).setX(width >> 1)
                        .setY(height >> 1).create());
        mAllocInV = Allocation.createTyped(
                mRs,
                new Type.Builder(mRs, Element.U8(mRs)).setX(width >> 1)
                        .setY(height >> 1).create());
        mAllocOut = Allocation.createTyped(mRs,
                new Type.Builder(mRs, Element.RGBA_8888(mRs)).setX(width)
                        .setY(height).create());
        // Bound once here. transform only refreshes the allocations' contents, so the kernel sees
        // each new frame without rebinding.
        mScript.set_input_y(mAllocIn);
        mScript.set_input_u(mAllocInU);
        mScript.set_input_v(mAllocInV);

        int sizeY = width * height;
        // each chroma plane is a quarter of the luma plane; YV12 stores V before U
        mSizeVU = sizeY >> 2;
        mOffsetV = sizeY;
        mOffsetU = mSizeVU + mOffsetV;
    }

    @Override
    public Bitmap transform(byte[] raw) {
        // A new bitmap is created on every call; the caller owns it.
        Bitmap bm = Bitmap.createBitmap(getWidth(), getHeight(),
                Bitmap.Config.ARGB_8888);
        mAllocIn.copyFrom(raw);
        // U is taken from after V, matching YV12 plane order.
        mAllocInU.copy1DRangeFrom(0, mSizeVU, mAllocIn, mOffsetU);
        mAllocInV.copy1DRangeFrom(0, mSizeVU, mAllocIn, mOffsetV);
        mScript.forEach_root(mAllocOut);
        mAllocOut.copyTo(bm);
        mRs.finish();
        return bm;
    }

    @Override
    public void release() {
        mRs.finish();
        mRs.destroy();
        mScript.destroy();
        mAllocIn.destroy();
        mAllocInU.destroy();
        mAllocInV.destroy();
        mAllocOut.destroy();
    }

}
