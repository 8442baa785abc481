/*
 * Converts a full NV21 frame into a new ARGB_8888 bitmap of the same size using RenderScript's
 * YUV-to-RGB intrinsic. The allocations and script are created once for the given size and reused
 * for every frame until release frees them with the context.
 */
package tv.dalvorio.dalvorio.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicYuvToRGB;
import android.support.v8.renderscript.Type;

public class NV21Trans extends YUVTrans {
    private RenderScript mRs;
    private final ScriptIntrinsicYuvToRGB mScript;
    private final Allocation mAllocIn;
    private final Allocation mAllocOut;

    public NV21Trans(Context c, int w, int h) {
        super(w, h);
        mRs = RenderScript.create(c);
        mScript = ScriptIntrinsicYuvToRGB.create(mRs, Element.U8_4(mRs));
        // The input allocation is w wide and h*1.5 rows tall, so each frame must be exactly
        // w*h*3/2 bytes.
        mAllocIn = Allocation.createTyped(mRs, new Type.Builder(mRs, Element.U8(mRs))
                .setX(w)
                .setY(h + (h >> 1))
                .create());
        mAllocOut = Allocation.createTyped(mRs, new Type.Builder(mRs, Element.RGBA_8888(mRs))
                .setX(w)
                .setY(h)
                .create());
        mScript.setInput(mAllocIn);
    }

    @Override
    public Bitmap transform(byte[] nv21) {
        // A fresh bitmap is allocated on every call, and the caller receives and keeps it.
        final Bitmap bm = Bitmap.createBitmap(getWidth(), getHeight(),
                Bitmap.Config.ARGB_8888);
        mAllocIn.copyFrom(nv21);
        mScript.forEach(mAllocOut);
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
        mAllocOut.destroy();
    }
}
