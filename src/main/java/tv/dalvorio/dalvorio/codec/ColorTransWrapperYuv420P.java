/*
 * Converts RGBA frames to planar YUV 4:2:0 with RenderScript. The constructor allocates a
 * full-size Y plane, quarter-size U and V planes, a packed byte output of w*h*3/2 and a 32-bit
 * input grid, then binds the three planes to the script. transform uploads the pixels and runs the
 * per-pixel disassemble kernel, which fills the planes; assemble then packs them into the output,
 * which is copied into the caller's array.
 */
package tv.dalvorio.dalvorio.codec;

import android.content.Context;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.Type;

import tv.dalvorio.dalvorio.R;
import tv.dalvorio.dalvorio.ScriptC_rgbToYuv420p;

public class ColorTransWrapperYuv420P extends ColorTransWrapper {

    private final RenderScript mRs;

    private final Allocation mBuffY;
    private final Allocation mBuffU;
    private final Allocation mBuffV;
    private final Allocation mBuffOut;
    private final Allocation mBuffIn;
    private final ScriptC_rgbToYuv420p mScript;

    protected ColorTransWrapperYuv420P(Context context, int w, int h) {
        super(w, h);

        mRs = RenderScript.create(context);

        Type.Builder typeYbuilder = new Type.Builder(mRs, Element.U8(mRs)).setX(w).setY(h);
        Type.Builder typeUbuilder = new Type.Builder(mRs, Element.U8(mRs)).setX(w / 2).setY(h / 2);
        Type.Builder typeVbuilder = new Type.Builder(mRs, Element.U8(mRs)).setX(w / 2).setY(h / 2);
        // Example: 640x480 gives 307200 Y bytes plus two 76800-byte chroma planes, 460800 bytes in
        // all; with an odd w or h, integer division drops the last chroma row or column.
        Type.Builder typeOutbuilder = new Type.Builder(mRs, Element.U8(mRs)).setX(w * h * 3 / 2);
        Type.Builder typeInbuilder = new Type.Builder(mRs, Element.U32(mRs)).setX(w).setY(h);

        mBuffY = Allocation.createTyped(mRs, typeYbuilder.create());
        mBuffU = Allocation.createTyped(mRs, typeUbuilder.create());
        mBuffV = Allocation.createTyped(mRs, typeVbuilder.create());
        mBuffOut = Allocation.createTyped(mRs, typeOutbuilder.create());
        mBuffIn = Allocation.createTyped(mRs, typeInbuilder.create());

        mScript = new ScriptC_rgbToYuv420p(mRs, context.getResources(), R.raw.rgbtoyuv420p);
        mScript.set_bufY(mBuffY);
        mScript.set_bufU(mBuffU);
        mScript.set_bufV(mBuffV);
    }

    @Override
    public void destroy() {
        // finish waits for queued script work to complete before the context and allocations are
        // torn down.
        mRs.finish();
        mRs.destroy();
        mScript.destroy();
        mBuffIn.destroy();
        mBuffOut.destroy();
        mBuffY.destroy();
        mBuffU.destroy();
        mBuffV.destroy();
    }

    @Override
    public void transform(int[] rgba, int in_offset, int in_size, byte[] yuv, boolean flip, boolean isBgr) {
        // in_offset indexes the input allocation, not rgba, which is read from its start; yuv must
        // hold at least w*h*3/2 bytes because copyTo writes the whole output allocation.
        mBuffIn.copy1DRangeFrom(in_offset, in_size, rgba);
        mScript.set_flipImage(flip);
        mScript.set_flipRGB(isBgr);
        mScript.forEach_disassemble(mBuffIn);
        mScript.invoke_assemble(mBuffOut, getWidth(), getHeight());
        mBuffOut.copyTo(yuv);
        mRs.finish();
    }

};
