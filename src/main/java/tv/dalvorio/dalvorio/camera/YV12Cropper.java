/*
 * Cuts a centred window out of a YV12 frame (a full Y plane followed by V and U planes, each a
 * quarter of its size) using RenderScript, and can mirror it on either axis. The constructor works
 * out every plane size and crop offset once and allocates reusable input and output buffers. crop
 * copies the frame in, crops Y, then V, then U into one packed output grid, and copies that grid
 * to the caller's array. Unmirrored crops use plain 2D range copies; mirrored ones run the
 * ucharSampling kernel with offsets picked per axis. release frees everything.
 */
package tv.dalvorio.dalvorio.camera;

import android.content.Context;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.Type;

import tv.dalvorio.dalvorio.R;
import tv.dalvorio.dalvorio.ScriptC_ucharSampling;

public class YV12Cropper extends YUVCropper {
    /**
     * Chroma dimensions are half the luma ones, floored by the shift, so an odd crop size loses a
     * chroma row or column.
     */
    private final int mCroppedWidthY, mCroppedHeightY, mCroppedWidthVU,
            mCroppedHeightVU;

    /**
     * The *_Flipped offsets are the far edge of the same window (extent minus near offset), passed
     * to the kernel when that axis is mirrored. Example, 640x480 cropped to 480x480: mOffsetX_Y
     * 80, flipped 560; mOffsetX_VU 40, flipped 280; mOffsetY_Y 0, flipped 480.
     */
    private final int mSizeY, mSizeVU, mSizeCroppedY, mSizeCroppedVU,

    mOffsetY_Y, mOffsetY_Y_Flipped, mOffsetY_V, mOffsetY_V_Flipped,
            mOffsetY_U,
            mOffsetY_U_Flipped, mOffsetX_Y, mOffsetX_Y_Flipped, mOffsetX_VU,
            mOffsetX_VU_Flipped;

    private RenderScript mRs;
    private ScriptC_ucharSampling mScript;
    private Allocation mAllocIn, mAllocInVU, mAllocOutY,
            mAllocOutVU, mAllocOut;

    public YV12Cropper(Context c, int originalWidth, int originalHeight,
                       int croppedWidth, int croppedHeight) {
        mCroppedWidthY = croppedWidth;
        mCroppedHeightY = croppedHeight;

        mCroppedWidthVU = croppedWidth >> 1;
        mCroppedHeightVU = croppedHeight >> 1;

        mSizeY = originalWidth * originalHeight;
        // Holds both chroma planes together: each is a quarter of Y, so the pair is half of it.
        mSizeVU = mSizeY >> 1;

        mSizeCroppedY = croppedWidth * croppedHeight;
        // Size of one cropped chroma plane; for 480x480 that is 57600 bytes.
        mSizeCroppedVU = mSizeCroppedY >> 2;

        mOffsetY_Y = (originalHeight - croppedHeight) >> 1;
        mOffsetY_Y_Flipped = originalHeight - mOffsetY_Y;
        // In mAllocInVU, V fills the first half of the rows and U the second half, so the U
        // offsets add half the original height. For 480 rows: V starts at row 0, U at row 240, U
        // flipped at 480.
        mOffsetY_V = mOffsetY_Y >> 1;
        mOffsetY_V_Flipped = (originalHeight >> 1) - mOffsetY_V;
        mOffsetY_U = (originalHeight >> 1) + mOffsetY_V;
        mOffsetY_U_Flipped = (originalHeight >> 1) + mOffsetY_V_Flipped;

        mOffsetX_Y = (originalWidth - croppedWidth) >> 1;
        mOffsetX_Y_Flipped = originalWidth - mOffsetX_Y;
        mOffsetX_VU = mOffsetX_Y >> 1;
        mOffsetX_VU_Flipped = (originalWidth >> 1) - mOffsetX_VU;

        mRs = RenderScript.create(c);
        mScript = new ScriptC_ucharSampling(mRs, c.getResources(), R.raw.ucharsampling);
        // Whole input frame as a byte grid one width wide and 1.5 heights tall, the size of a YV12
        // buffer.
        mAllocIn = Allocation.createTyped(
                mRs,
                new Type.Builder(mRs, Element.U8(mRs)).setX(originalWidth)
                        .setY((originalHeight >> 1) + originalHeight).create());
        // Both chroma planes re-laid as half-width rows, so a 2D copy can address chroma columns.
        mAllocInVU = Allocation.createTyped(
                mRs,
                new Type.Builder(mRs, Element.U8(mRs)).setX(originalWidth >> 1)
                        .setY(originalHeight).create());
        mAllocOutY = Allocation.createTyped(
                mRs,
                new Type.Builder(mRs, Element.U8(mRs)).setX(croppedWidth).setY(
                        croppedHeight).create());
        mAllocOutVU = Allocation.createTyped(
                mRs,
                new Type.Builder(mRs, Element.U8(mRs)).setX(croppedWidth >> 1)
                        .setY(croppedHeight >> 1).create());
        // Packed output: cropped Y, then cropped V, then cropped U, in YV12 order.
        mAllocOut = Allocation.createTyped(
                mRs,
                new Type.Builder(mRs, Element.U8(mRs)).setX(croppedWidth).setY(
                        (croppedHeight >> 1) + croppedHeight).create());
    }

    @Override
    public void crop(byte[] arrIn, byte[] arrOut, boolean flipX, boolean flipY) {
        if (mRs != null && arrIn != null) {
            mAllocIn.copyFrom(arrIn);
            if (!flipX && !flipY) {
                // Y is cropped directly into the top rows of the output grid.
                mAllocOut.copy2DRangeFrom(0, 0, mCroppedWidthY,
                        mCroppedHeightY, mAllocIn, mOffsetX_Y, mOffsetY_Y);
                // Copies the mSizeVU chroma bytes that follow Y into the half-width grid.
                mAllocInVU.copy1DRangeFrom(0, mSizeVU, mAllocIn, mSizeY);
                mAllocOutVU.copy2DRangeFrom(0, 0, mCroppedWidthVU,
                        mCroppedHeightVU, mAllocInVU, mOffsetX_VU, mOffsetY_V);
                // V goes right after cropped Y. mAllocOutVU is reused for U next, so this copy
                // must come first.
                mAllocOut.copy1DRangeFrom(mSizeCroppedY, mSizeCroppedVU,
                        mAllocOutVU, 0);
                mAllocOutVU.copy2DRangeFrom(0, 0, mCroppedWidthVU,
                        mCroppedHeightVU, mAllocInVU, mOffsetX_VU, mOffsetY_U);
                mAllocOut.copy1DRangeFrom(mSizeCroppedY + mSizeCroppedVU,
                        mSizeCroppedVU, mAllocOutVU, 0);
            } else {
                mScript.set_flipX(flipX);
                mScript.set_flipY(flipY);

                mScript.set_in(mAllocIn);
                mScript.set_offsetX(flipX ? mOffsetX_Y_Flipped : mOffsetX_Y);
                mScript.set_offsetY(flipY ? mOffsetY_Y_Flipped : mOffsetY_Y);

                mScript.forEach_sample(mAllocOutY);
                mAllocOut.copy1DRangeFrom(0, mSizeCroppedY, mAllocOutY, 0);

                // The same X offset serves V and U; only the Y offset changes before the U pass.
                mAllocInVU.copy1DRangeFrom(0, mSizeVU, mAllocIn, mSizeY);
                mScript.set_in(mAllocInVU);
                mScript.set_offsetX(flipX ? mOffsetX_VU_Flipped : mOffsetX_VU);
                mScript.set_offsetY(flipY ? mOffsetY_V_Flipped : mOffsetY_V);
                mScript.forEach_sample(mAllocOutVU);
                mAllocOut.copy1DRangeFrom(mSizeCroppedY, mSizeCroppedVU,
                        mAllocOutVU, 0);
                mScript.set_offsetY(flipY ? mOffsetY_U_Flipped : mOffsetY_U);
                mScript.forEach_sample(mAllocOutVU);
                mAllocOut.copy1DRangeFrom(mSizeCroppedY + mSizeCroppedVU,
                        mSizeCroppedVU, mAllocOutVU, 0);
            }

            // arrOut receives mSizeCroppedY plus two mSizeCroppedVU bytes.
            mAllocOut.copyTo(arrOut);

            mRs.finish();
        }
    }

    @Override
    public void release() {
        // Must be the last call. finish lets queued work end before the script and allocations are
        // destroyed.
        mRs.finish();
        mScript.destroy();
        mAllocIn.destroy();
        mAllocInVU.destroy();
        mAllocOut.destroy();
        mAllocOutY.destroy();
        mAllocOutVU.destroy();
        mRs.destroy();
    }
}
