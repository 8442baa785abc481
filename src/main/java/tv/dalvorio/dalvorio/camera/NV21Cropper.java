/*
 * Center-crops an NV21 frame of w by h into cw by ch with RenderScript, optionally mirrored on
 * either axis. The frame is held as one byte-wide 2-D allocation of h*1.5 rows, with the Y rows
 * first and the interleaved VU rows after them. An unflipped crop is therefore two 2-D range
 * copies at precomputed offsets. Flipped crops instead run the sampling script into separate Y and
 * VU allocations and join them. Each instance owns its RenderScript context and allocations until
 * release.
 */
package tv.dalvorio.dalvorio.camera;

import android.content.Context;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.Type;

import tv.dalvorio.dalvorio.R;
import tv.dalvorio.dalvorio.ScriptC_ucharSampling;

public class NV21Cropper extends YUVCropper {

    private final int mCroppedWidth;
    private final int mCroppedHeightY;
    private final int mCroppedHeightVU;
    private final RenderScript mRs;
    private final int mOffsetY_Y;
    private final int mOffsetY_VU;
    private final int mOffsetY_Y_Flipped;
    private final int mOffsetY_VU_Flipped;
    private final int mOffsetX_Flipped;
    private final int mOffsetX;
    private final int mSizeCroppedY;
    private final int mSizeCroppedUV;
    private ScriptC_ucharSampling mScript;
    private Allocation mAllocIn;
    private Allocation mAllocOutY;
    private Allocation mAllocOutUV;
    private Allocation mAllocOut;

    public NV21Cropper(Context c, int w, int h, int cw, int ch) {
        mCroppedWidth = cw;
        mCroppedHeightY = ch;
        // The VU plane has half as many rows as Y, each row holding interleaved V and U bytes for
        // two luma rows.
        mCroppedHeightVU = ch >> 1;
        mSizeCroppedY = mCroppedWidth * mCroppedHeightY;
        mSizeCroppedUV = mSizeCroppedY >> 1;
        mRs = RenderScript.create(c);
        mScript = new ScriptC_ucharSampling(mRs, c.getResources(), R.raw.ucharsampling);

        // Centers the window vertically; for example h=720 and ch=480 give 120.
        mOffsetY_Y = (h - ch) >> 1;
        // VU rows begin at row h and their offset is half the luma offset, so the example gives
        // 60+720=780.
        mOffsetY_VU = (mOffsetY_Y >> 1) + h;

        // The flipped offsets mark the far edge of the same window: 720-120=600 is 120+480 for Y,
        // and 360+720-60=1020 is 780+240 for VU.
        mOffsetY_Y_Flipped = h - mOffsetY_Y;
        mOffsetY_VU_Flipped = (h >> 1) + h - (mOffsetY_Y >> 1);

        // With w=1280 and cw=720 the window starts at 280; the flipped edge is 1000, which equals
        // 280+720.
        mOffsetX = (w - cw) >> 1;
        mOffsetX_Flipped = w - mOffsetX;

        // The input is w bytes wide with no row padding, so copyFrom needs a frame of exactly
        // w*h*3/2 bytes.
        mAllocIn = Allocation.createTyped(mRs, new Type.Builder(mRs, Element.U8(mRs))
                .setX(w)
                .setY(h + (h >> 1))
                .create());
        mAllocOutY = Allocation.createTyped(mRs, new Type.Builder(mRs, Element.U8(mRs))
                .setX(cw)
                .setY(ch)
                .create());
        mAllocOutUV = Allocation.createTyped(mRs, new Type.Builder(mRs, Element.U8(mRs))
                .setX(cw)
                .setY(ch >> 1)
                .create());
        // The output stacks ch Y rows over ch/2 VU rows, so the cropped array must hold cw*ch*3/2
        // bytes.
        mAllocOut = Allocation.createTyped(mRs, new Type.Builder(mRs, Element.U8(mRs))
                .setX(cw)
                .setY((ch >> 1) + ch)
                .create());
        // The script's input is bound once; each crop only refreshes its contents through
        // copyFrom.
        mScript.set_in(mAllocIn);
    }

    @Override
    public void crop(byte[] nv21, byte[] cropped, boolean flipX, boolean flipY) {
        // A null frame leaves the cropped buffer unchanged.
        if (mRs != null && nv21 != null) {
            mAllocIn.copyFrom(nv21);
            if (!flipX && !flipY) {
                mAllocOut.copy2DRangeFrom(0, 0, mCroppedWidth, mCroppedHeightY,
                        mAllocIn, mOffsetX, mOffsetY_Y);
                mAllocOut.copy2DRangeFrom(0, mCroppedHeightY, mCroppedWidth, mCroppedHeightVU,
                        mAllocIn, mOffsetX, mOffsetY_VU);
            } else {
                mScript.set_flipX(flipX);
                mScript.set_offsetX(flipX ? mOffsetX_Flipped : mOffsetX);
                mScript.set_flipY(flipY);
                mScript.set_offsetY(flipY ? mOffsetY_Y_Flipped : mOffsetY_Y);
                mScript.forEach_sample(mAllocOutY);
                mScript.set_offsetY(flipY ? mOffsetY_VU_Flipped : mOffsetY_VU);
                mScript.forEach_sample(mAllocOutUV);
                // All three output allocations are cw wide, so a linear copy of the Y block and
                // then the VU block rebuilds the NV21 layout.
                mAllocOut.copy1DRangeFrom(0, mSizeCroppedY, mAllocOutY, 0);
                mAllocOut.copy1DRangeFrom(mSizeCroppedY, mSizeCroppedUV, mAllocOutUV, 0);
            }
            mAllocOut.copyTo(cropped);
            mRs.finish();
        }
    }

    @Override
    public void release() {
        // The context is destroyed last, after the script and allocations created from it.
        mRs.finish();
        mScript.destroy();
        mAllocIn.destroy();
        mAllocOutY.destroy();
        mAllocOutUV.destroy();
        mAllocOut.destroy();
        mRs.destroy();
    }

}
