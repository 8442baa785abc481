/*
 * Renders a colour map bitmap with the colorMap RenderScript kernel and can save it as a PNG on
 * external storage.
 */
package tv.dalvorio.dalvorio.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.RenderScript;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import tv.dalvorio.dalvorio.R;
import tv.dalvorio.dalvorio.ScriptC_colorMap;
import tv.dalvorio.dalvorio.application.BaseApplication;

public class ColorMapUtils {
    public static void saveColorMap(final Context context) {
        // Uses macro pixels of 3, giving a 768 by 768 image written to colorMap.png at the storage
        // root.
        Bitmap cm = createColorMap(context, 3);

        try (OutputStream os = new FileOutputStream(Environment.getExternalStorageDirectory() +
                "/colorMap.png")) {
            cm.compress(Bitmap.CompressFormat.PNG, 100, os);
            os.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static Bitmap createColorMap(final Context context, final int macroPixelSize) {
        // Each axis gets 256 macro pixels of the given size, so a size of 2 yields 512 by 512.
        final int width = 256 * macroPixelSize;
        final int height = 256 * macroPixelSize;
        RenderScript rs = RenderScript.create(BaseApplication.getInstance());
        Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Allocation allocOut = Allocation.createFromBitmap(rs, out);
        ScriptC_colorMap script = new ScriptC_colorMap(rs, context.getResources(), R.raw.colormap);

        script.set_width(width);
        script.set_height(height);
        script.set_macroPixelSize(macroPixelSize);
        // The kernel fills the allocation, then copyTo moves the pixels into out, which stays
        // usable after the RenderScript objects are destroyed.
        script.forEach_create(allocOut);
        allocOut.copyTo(out);
        rs.finish();
        rs.destroy();
        script.destroy();
        allocOut.destroy();

        return out;
    }
}
