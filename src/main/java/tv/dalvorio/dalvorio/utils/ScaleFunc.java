/*
 * Rotates and resizes a whole bitmap with the scale RenderScript kernel, sized once from the first
 * bitmap. onInit computes the output size, creates the input and output allocations, and passes
 * per-axis factors to the script. onApply copies a bitmap in, runs the kernel and copies the
 * result into a new ARGB_8888 bitmap, and onRelease frees the allocations and the script. Unlike
 * RSScaleFunc it has no crop stage, no input checks and no isCompatible override.
 */
package tv.dalvorio.dalvorio.utils;

import android.graphics.Bitmap;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.Type;

import tv.dalvorio.dalvorio.R;
import tv.dalvorio.dalvorio.ScriptC_scale;
import tv.dalvorio.dalvorio.application.BaseApplication;

public class ScaleFunc extends BaseBitmapFunc {

    private float scaleFactor = 1.0f;
    private short rotation;

    public ScaleFunc(RenderScriptProvider rsProvider, short rotation) {
        this(rsProvider, 1, rotation);
    }
    public ScaleFunc(RenderScriptProvider rsProvider, float scaleFactor, short rotation) {
        super(rsProvider);
        // Reduces rotation to 0..3 so that a negative input also ends up in range: -1 gives -1,
        // then 3, then 3.
        this.rotation = (short) (rotation % (short)4);
        this.rotation = (short) (this.rotation + (short)4);
        this.rotation = (short) (this.rotation % (short)4);
        this.scaleFactor = scaleFactor;
    }

    private ScriptC_scale scale;
    private Allocation input;
    private Allocation out;
    private int outWidth;
    private int outHeight;
    @Override
    protected Bitmap onApply(final Bitmap bitmap) {
        // Both finish calls wait for the queued RenderScript work, so the kernel has run before
        // copyTo and the copy is complete before bm is returned.
        input.copyFrom(bitmap);
        scale.forEach_scale(out);
        get().finish();

        final Bitmap bm = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
        out.copyTo(bm);
        get().finish();
        return bm;
    }


    @Override
    protected void onInit(Bitmap bitmap) {
        // The cast truncates, whereas RSScaleFunc rounds. Example: a 333x200 source with rotation
        // 0 and factor 0.5 gives outWidth (int) 166.5 = 166 and outHeight 100.
        outWidth = (int) (((rotation & 1) == 0 ? bitmap.getWidth() : bitmap.getHeight()) * scaleFactor);
        outHeight = (int) (((rotation & 1) == 0 ? bitmap.getHeight() : bitmap.getWidth()) * scaleFactor);
        input = Allocation.createFromBitmap(get(), bitmap);
        scale = new ScriptC_scale(get(), BaseApplication.getInstance().getResources(), R.raw.scale);

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // The factors are recomputed from the truncated size so that the kernel fills exactly
        // outWidth by outHeight; in the 333-wide example scaleFactorX is 166/333, about 0.4985.
        float scaleFactorX = (float) outWidth / ((rotation & 1) == 0 ? width : height);
        float scaleFactorY = (float) outHeight / ((rotation & 1) == 0 ? height : width);


        Type.Builder outType = new Type.Builder(get(), Element.RGBA_8888(get())).setX(outWidth).setY(outHeight);
        out = Allocation.createTyped(get(), outType.create());

        scale.set_width(width);
        scale.set_height(height);
        scale.set_in(input);
        scale.set_rotation(rotation);
        scale.set_scaleFactorX(scaleFactorX);
        scale.set_scaleFactorY(scaleFactorY);
    }
    @Override
    protected void onRelease(){
        // Like onApply, this expects onInit to have run, since every field is dereferenced.
        out.destroy();
        input.destroy();
        scale.destroy();
    }

}
