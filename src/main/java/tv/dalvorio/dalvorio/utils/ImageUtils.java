/*
 * Bitmap operations built on RenderScript, plus view-level fade helpers. A RenderScript method
 * creates its own context and copies the input bitmap into an Allocation. It then runs a compiled
 * kernel into a typed output allocation, copies the result into a bitmap and tears the context
 * down. Bitmap ownership differs per method: scale and convert recycle their input, mergeBitmap
 * recycles non-ARGB_8888 inputs, flipRGB overwrites its input, and blur, crop and rsScale leave it
 * untouched. The fade helpers swap drawables through two-layer TransitionDrawables, and
 * recycleImageView frees the bitmap left by such a fade.
 */
package tv.dalvorio.dalvorio.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;
import android.support.v8.renderscript.Type;
import android.view.View;
import android.widget.ImageView;

import tv.dalvorio.dalvorio.R;
import tv.dalvorio.dalvorio.ScriptC_brightness;
import tv.dalvorio.dalvorio.ScriptC_crop;
import tv.dalvorio.dalvorio.ScriptC_flipRGB;
import tv.dalvorio.dalvorio.ScriptC_merge;
import tv.dalvorio.dalvorio.ScriptC_scale;
import tv.dalvorio.dalvorio.application.BaseApplication;

public class ImageUtils {

    /**
     * Inputs that are not ARGB_8888 go through convert, which recycles the caller's original;
     * those converted copies are recycled at the end. The kernel reads srcA as input_fx and srcB
     * as input_alpha, and the output takes srcA's type, so the result has srcA's width and height.
     */
    public static Bitmap mergeBitmap(Bitmap srcA, Bitmap srcB) {
        RenderScript rs = RenderScript.create(BaseApplication.getInstance());

        boolean needAconvert = srcA.getConfig() != Bitmap.Config.ARGB_8888;
        boolean needBconvert = srcB.getConfig() != Bitmap.Config.ARGB_8888;
        if (needAconvert) srcA = convert(srcA, Bitmap.Config.ARGB_8888);
        if (needBconvert) srcB = convert(srcB, Bitmap.Config.ARGB_8888);

        Allocation mInAlloc = Allocation.createFromBitmap(rs, srcA);
        Allocation mInAllocB = Allocation.createFromBitmap(rs, srcB);
        Allocation mOutAlloc = Allocation.createTyped(rs, mInAlloc.getType());

        ScriptC_merge scb = new ScriptC_merge(rs,
            BaseApplication.getInstance().getResources(), R.raw.merge);
        scb.set_input_fx(mInAlloc);
        scb.set_input_alpha(mInAllocB);
        scb.forEach_root(mOutAlloc);

        Bitmap bmOutput = Bitmap.createBitmap(srcA.getWidth(), srcA.getHeight(), srcA.getConfig());
        mOutAlloc.copyTo(bmOutput);

        rs.destroy();
        scb.destroy();
        mInAlloc.destroy();
        mOutAlloc.destroy();

        if (needAconvert) srcA.recycle();
        if (needBconvert) srcB.recycle();

        return bmOutput;
    }

    /**
     * A non-ARGB_8888 input is copied rather than converted, so only that temporary copy is
     * recycled, never the caller's bitmap. The blur writes into mOutAlloc, then the brightness
     * kernel reads mOutAlloc and writes back into mInAlloc, reusing it as the final buffer; that
     * is why the result is copied from mInAlloc.
     */
    public static Bitmap blur(Bitmap bf) {
        boolean needConvert = Bitmap.Config.ARGB_8888 != bf.getConfig();
        if (needConvert) bf = bf.copy(Bitmap.Config.ARGB_8888, false);

        RenderScript rs = RenderScript.create(BaseApplication.getInstance());

        Allocation mInAlloc = Allocation.createFromBitmap(rs, bf);
        Allocation mOutAlloc = Allocation.createTyped(rs, mInAlloc.getType());

        ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        ScriptC_brightness brightnessScript =
            new ScriptC_brightness(rs, BaseApplication.getInstance().getResources(),
                R.raw.brightness);

        // ScriptIntrinsicBlur accepts radii above 0 and up to 25.
        script.setRadius(16F);
        script.setInput(mInAlloc);
        script.forEach(mOutAlloc);

        brightnessScript.set_brightness(0.5F);
        brightnessScript.forEach_root(mOutAlloc, mInAlloc);

        Bitmap bmOutput = Bitmap.createBitmap(bf.getWidth(), bf.getHeight(), bf.getConfig());
        mInAlloc.copyTo(bmOutput);

        rs.destroy();
        script.destroy();
        brightnessScript.destroy();
        mInAlloc.destroy();
        mOutAlloc.destroy();

        if (needConvert) bf.recycle();

        return bmOutput;
    }

    /**
     * Sizes the output from the source as it looks after rotation, then delegates. For a 640x480
     * bitmap with scale 0.5 and rotation 1, the width uses the height (240) and the height uses
     * the width (320). A negative odd rotation also tests odd, since -1 & 1 is 1. The overload
     * recycles bf.
     */
    public static Bitmap scale(Bitmap bf, float scale, short rotation) {
        // odd rotations swap width and height
        int targetWidth = (int) (((rotation & 1) == 0 ? bf.getWidth() : bf.getHeight()) * scale);
        int targetHeight = (int) (((rotation & 1) == 0 ? bf.getHeight() : bf.getWidth()) * scale);
        return scale(bf, targetWidth, targetHeight, rotation);
    }

    public static Bitmap scale(Bitmap bf, int width, int height, short rotation) {
        // Folds any rotation into 0..3: -1 gives ((-1 % 4) + 4) % 4 = 3, and 5 gives 1.
        rotation = (short) ((short) (((rotation % 4) + 4) % 4));
        RenderScript rs = RenderScript.create(BaseApplication.getInstance());
        Allocation mInAlloc = Allocation.createFromBitmap(rs, bf);
        ScriptC_scale scriptC =
            new ScriptC_scale(rs, BaseApplication.getInstance().getResources(), R.raw.scale);

        int srcWidth = bf.getWidth();
        int srcHeight = bf.getHeight();

        // Factors are measured against the rotated source: with a 640x480 source, rotation 1 and
        // width 240, scaleFactorX is 240 / 480 = 0.5.
        float scaleFactorX = (float) width / ((rotation & 1) == 0 ? srcWidth : srcHeight);
        float scaleFactorY = (float) height / ((rotation & 1) == 0 ? srcHeight : srcWidth);

        scriptC.set_width(srcWidth);
        scriptC.set_height(srcHeight);
        scriptC.set_in(mInAlloc);
        scriptC.set_rotation(rotation);
        scriptC.set_scaleFactorX(scaleFactorX);
        scriptC.set_scaleFactorY(scaleFactorY);

        Type.Builder inFormat =
            new Type.Builder(rs, Element.RGBA_8888(rs)).setX(width).setY(height);

        Allocation other = Allocation.createTyped(rs, inFormat.create());
        scriptC.forEach_scale(other);

        Bitmap bmOutput = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        other.copyTo(bmOutput);
        other.destroy();
        mInAlloc.destroy();
        scriptC.destroy();
        rs.destroy();

        // The input is recycled unconditionally, so callers must not touch bf after this call.
        bf.recycle();
        return bmOutput;
    }

    /**
     * Returns a new width by height ARGB_8888 bitmap, passing offsetX and offsetY into bf to the
     * crop kernel; bf is not recycled.
     */
    public static Bitmap crop(Bitmap bf, int offsetX, int offsetY, int width, int height) {
        RenderScript rs = RenderScript.create(BaseApplication.getInstance());
        Allocation mInAlloc = Allocation.createFromBitmap(rs, bf);
        ScriptC_crop scriptC =
            new ScriptC_crop(rs, BaseApplication.getInstance().getResources(), R.raw.crop);

        Type.Builder inFormat =
            new Type.Builder(rs, Element.RGBA_8888(rs)).setX(width).setY(height);

        Allocation other = Allocation.createTyped(rs, inFormat.create());

        scriptC.set_offsetX(offsetX);
        scriptC.set_offsetY(offsetY);
        scriptC.set_in(mInAlloc);
        scriptC.forEach_crop(other);

        Bitmap bmOutput = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        other.copyTo(bmOutput);
        other.destroy();
        mInAlloc.destroy();
        scriptC.destroy();
        rs.destroy();

        return bmOutput;
    }

    /**
     * Scales the whole bitmap by one factor on both axes into an intermediate allocation sized
     * from the rotated dimensions, then cuts a width by height window at xOffset, yOffset. For a
     * 640x480 input with scale 1.5 and rotation 0, the intermediate is 960x720. A null or empty
     * bitmap is returned as is, and bf is never recycled.
     */
    public static Bitmap rsScale(Bitmap bf, float scale, short rotation, int xOffset, int yOffset,
                                 int width, int height) {
        if (bf == null || bf.getWidth() < 1 || bf.getHeight() < 1) {
            return bf;
        }

        rotation = (short) ((short) (((rotation % 4) + 4) % 4));
        int srcWidth = (rotation & 1) == 0 ? bf.getWidth() : bf.getHeight();
        int srcHeight = (rotation & 1) == 0 ? bf.getHeight() : bf.getWidth();
        int scaledWidth = (Math.round(srcWidth * scale));
        int scaledHeight = (Math.round(srcHeight * scale));
        
        RenderScript rs = RenderScript.create(BaseApplication.getInstance());
        Type.Builder format =
            new Type.Builder(rs, Element.RGBA_8888(rs)).setX(scaledWidth).setY(scaledHeight);
        Type scaledFmt = format.create();

        ScriptC_scale scriptScale =
            new ScriptC_scale(rs, BaseApplication.getInstance().getResources(), R.raw.scale);
        ScriptC_crop scriptCrop =
            new ScriptC_crop(rs, BaseApplication.getInstance().getResources(), R.raw.crop);

        Allocation input = Allocation.createFromBitmap(rs, bf);
        int bfWidth = bf.getWidth();
        int bfHeight = bf.getHeight();

        scriptScale.set_in(input);
        scriptScale.set_width(bfWidth);
        scriptScale.set_height(bfHeight);
        scriptScale.set_rotation(rotation);
        scriptScale.set_scaleFactorY(scale);
        scriptScale.set_scaleFactorX(scale);

        scriptCrop.set_offsetX(xOffset);
        scriptCrop.set_offsetY(yOffset);

        Type.Builder outFormat = new Type.Builder(rs, Element.RGBA_8888(rs)).setX(width)
            .setY(height);
        Type outFmt = outFormat.create();

        Allocation scaledAloc = Allocation.createTyped(rs, scaledFmt);
        Allocation outAlloc = Allocation.createTyped(rs, outFmt);

        scriptScale.forEach_scale(scaledAloc);
        // The crop reads the scaled result, so its input is bound to scaledAloc and its kernel
        // runs after forEach_scale.
        scriptCrop.set_in(scaledAloc);
        scriptCrop.forEach_crop(outAlloc);

        Bitmap bmOutput = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        outAlloc.copyTo(bmOutput);
        outAlloc.destroy();
        scaledAloc.destroy();
        input.destroy();
        scriptCrop.destroy();
        scriptScale.destroy();

        // finish blocks until the queued kernels complete, before the context is destroyed.
        rs.finish();
        rs.destroy();

        return bmOutput;
    }

    /**
     * Returns a copy in the requested config and recycles the original, so the caller's old
     * reference becomes unusable.
     */
    private static Bitmap convert(Bitmap bitmap, Bitmap.Config config) {
        Bitmap convertedBitmap = bitmap.copy(config, false);
        bitmap.recycle();
        return convertedBitmap;
    }

    /**
     * Works in place: the kernel output is copied back into bm and the same instance is returned.
     */
    public static Bitmap flipRGB(Bitmap bm) {
        RenderScript rs = RenderScript.create(BaseApplication.getInstance());
        Allocation mInAlloc = Allocation.createFromBitmap(rs, bm);
        Allocation mOutAlloc = Allocation.createTyped(rs, mInAlloc.getType());

        ScriptC_flipRGB scriptC =
            new ScriptC_flipRGB(rs, BaseApplication.getInstance().getResources(), R.raw.fliprgb);
        mInAlloc.copyFrom(bm);
        scriptC.forEach_root(mInAlloc, mOutAlloc);
        mOutAlloc.copyTo(bm);

        rs.finish();
        rs.destroy();
        mInAlloc.destroy();
        mOutAlloc.destroy();
        scriptC.destroy();

        return bm;
    }

    public static void setImageBitmapWithFade(ImageView imageView, Bitmap bitmap) {
        Resources resources = imageView.getResources();
        Drawable bitmapDrawable = new BitmapDrawable(resources, bitmap);
        setImageDrawableWithFade(imageView, bitmapDrawable);
    }

    public static void setImageDrawableWithFade(ImageView imageView, Drawable toDrawable) {
        Drawable fromDrawable = imageView.getDrawable();
        if (fromDrawable != null) {
            // Keeping layer 1 of an earlier fade (the image it was fading to) stops transitions
            // from nesting on repeated calls.
            if (fromDrawable instanceof TransitionDrawable) {
                TransitionDrawable td = (TransitionDrawable) fromDrawable;
                fromDrawable = td.getDrawable(1);
            }
            Drawable[] arrayDrawable = new Drawable[2];
            arrayDrawable[0] = fromDrawable;
            arrayDrawable[1] = toDrawable;
            TransitionDrawable fadeDrawable = new TransitionDrawable(arrayDrawable);
            for (int i = 0; i < fadeDrawable.getNumberOfLayers(); i++) {
                fadeDrawable.setId(i, i);
            }
            // Cross-fades from the old drawable to the new one over 250 ms; with no current
            // drawable, the new one is set immediately.
            fadeDrawable.startTransition(250);
            imageView.setImageDrawable(fadeDrawable);
        } else {
            imageView.setImageDrawable(toDrawable);
        }
    }

    /**
     * Shows d at once and fades back to the previous background over duration milliseconds. A
     * missing background counts as transparent, and an earlier flash is unwrapped to its resting
     * layer.
     */
    public static void flashView(View v, Drawable d, int duration) {
        Drawable fromDrawable = v.getBackground();
        if (fromDrawable == null) {
            fromDrawable = v.getResources().getDrawable(android.R.color.transparent);
        }
        if (fromDrawable instanceof TransitionDrawable) {
            TransitionDrawable td = (TransitionDrawable) fromDrawable;
            fromDrawable = td.getDrawable(1);
        }
        TransitionDrawable transitionDrawable =
            new TransitionDrawable(new Drawable[]{d, fromDrawable});
        transitionDrawable.setCrossFadeEnabled(true);
        // Padding is saved and reapplied because setBackground can replace the view's padding with
        // the new drawable's.
        int paddingLeft = v.getPaddingLeft();
        int paddingTop = v.getPaddingTop();
        int paddingRight = v.getPaddingRight();
        int paddingBottom = v.getPaddingBottom();
        transitionDrawable.startTransition(duration);
        v.setBackground(transitionDrawable);
        v.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }

    /**
     * Detaches the drawable first, then recycles a bitmap only when the view held a
     * TransitionDrawable whose layer 1 is a BitmapDrawable. A plain BitmapDrawable is detached,
     * but its bitmap is left alone.
     */
    public static void recycleImageView(ImageView iv) {
        Drawable d = iv.getDrawable();
        if (d != null) {
            iv.setImageDrawable(null);
            if (d instanceof TransitionDrawable) {
                d = ((TransitionDrawable) d).getDrawable(1);
                if (d != null && d instanceof BitmapDrawable) {
                    ((BitmapDrawable) d).getBitmap().recycle();
                }
            }
        }
    }
}
