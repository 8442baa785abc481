/*
 * Rotates and scales a bitmap with the scale RenderScript kernel, then takes a fixed-size window
 * at a pixel offset with the crop kernel. onInit builds both scripts and three allocations from
 * the first bitmap: input at the source size, temp for the scaled image clipped to the space left
 * after the offset, and out at the requested width and height. onApply copies each bitmap into
 * input, runs scale into temp and then crop into out, and returns a new ARGB_8888 bitmap.
 * isCompatible checks a bitmap against the input allocation's size, and onRelease frees every
 * allocation and script.
 */
package tv.dalvorio.dalvorio.utils;

import android.graphics.Bitmap;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.Type;

import tv.dalvorio.dalvorio.R;
import tv.dalvorio.dalvorio.ScriptC_crop;
import tv.dalvorio.dalvorio.ScriptC_scale;
import tv.dalvorio.dalvorio.application.BaseApplication;

/**
 * top left aligned zooming in affine space
 */
public class RSScaleFunc extends BaseBitmapFunc {
    private float scaleFactor;
    private short rotation;
    private int xOffset;
    private int yOffset;
    private int width;
    private int height;

    public RSScaleFunc(RenderScriptProvider rsProvider, float scaleFactor, short rotation, int xOffset, int yOffset, int newWidth, int newHeight) {
        super(rsProvider);
        this.scaleFactor = scaleFactor;
        this.rotation = rotation;
        this.xOffset = xOffset;
        this.yOffset = yOffset;
        this.width = newWidth;
        this.height = newHeight;
        // Reduces rotation to 0..3, where odd values swap width and height below. Adding 4 before
        // the second modulo lifts negative remainders: -1 gives -1, then 3, then 3.
        this.rotation %= 4;
        this.rotation += 4;
        this.rotation %= 4;
    }

    /**
     * Created in onInit and reused by every onApply until onRelease; they stay null if onInit
     * returned early.
     */
    ScriptC_scale scale;
    ScriptC_crop crop;
    Allocation input;
    Allocation temp;
    Allocation out;
    int inWidth;
    int inHeight;

    @Override
    protected Bitmap onApply(final Bitmap bitmap) {
        // A null, recycled or empty bitmap is returned as it is, so the caller can get back the
        // same object it passed in.
        if(bitmap == null || bitmap.isRecycled() || bitmap.getWidth() < 1 || bitmap.getHeight() < 1) {
            return bitmap;
        }else{
            input.copyFrom(bitmap);
            scale.forEach_scale(temp);
            crop.forEach_crop(out);

            // A new bitmap is created on each call, so the allocations can be reused for the next
            // frame while the caller keeps the result.
            final Bitmap bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            out.copyTo(bm);
            return bm;
        }
    }

    @Override
    protected boolean isCompatible(Bitmap bitmap) {
        // Only the source size is compared; the output size, offset, scale and rotation are fixed
        // by the constructor.
        return bitmap != null && !bitmap.isRecycled() && (input.getType().getX() == bitmap.getWidth() && input.getType().getY() == bitmap.getHeight());
    }

    @Override
    protected void onInit(Bitmap bitmap) {
        // For an unusable bitmap nothing is created, which leaves the scripts and allocations
        // null.
        if(bitmap == null || bitmap.isRecycled() || bitmap.getWidth() < 1 || bitmap.getHeight() < 1) {
            return;
        }
        scale = new ScriptC_scale(get(), BaseApplication.getInstance().getResources(), R.raw.scale);
        input = Allocation.createFromBitmap(get(), bitmap);
        inWidth = bitmap.getWidth();
        inHeight = bitmap.getHeight();


        scale.set_in(input);
        scale.set_width(inWidth);
        scale.set_height(inHeight);
        scale.set_rotation(rotation);
        scale.set_scaleFactorY(scaleFactor);
        scale.set_scaleFactorX(scaleFactor);

        // The scaled size takes the swapped source dimensions for odd rotations and is clipped to
        // the source size minus the offset. Example: a 640x480 source with rotation 1, scale 0.5,
        // xOffset 100 and yOffset 0 gives tempWidth min(240, 540) = 240 and tempHeight min(320,
        // 480) = 320.
        final int tempWidth = Math.min(Math.round(((rotation & 1) == 0 ? bitmap.getWidth() : bitmap.getHeight())
                * scaleFactor), inWidth - xOffset);
        final int tempHeight = Math.min(Math.round(((rotation & 1) == 0 ? bitmap.getHeight() : bitmap.getWidth())
                * scaleFactor), inHeight - yOffset);

        final Type tempType = new Type.Builder(get(), Element.RGBA_8888(get())).setX(tempWidth).setY(tempHeight).create();
        crop = new ScriptC_crop(get(), BaseApplication.getInstance().getResources(), R.raw.crop);
        crop.set_offsetX(xOffset);
        crop.set_offsetY(yOffset);

        final Type outType = new Type.Builder(get(), Element.RGBA_8888(get())).setX(width).setY(height).create();

        temp = Allocation.createTyped(get(), tempType);
        out = Allocation.createTyped(get(), outType);
        scale.set_in(input);
        scale.set_width(inWidth);
        scale.set_height(inHeight);
        scale.set_rotation(rotation);
        scale.set_scaleFactorY(scaleFactor);
        scale.set_scaleFactorX(scaleFactor);
        crop.set_offsetX(xOffset);
        crop.set_offsetY(yOffset);
        // This link chains the two kernels in onApply: scale writes temp, and crop reads temp and
        // writes out.
        crop.set_in(temp);
    }

    @Override
    public void onRelease() {
        // Every field is dereferenced, so this expects onInit to have completed; after its early
        // return these fields are null.
        out.destroy();
        temp.destroy();
        input.destroy();
        crop.destroy();
        scale.destroy();
    }

}
