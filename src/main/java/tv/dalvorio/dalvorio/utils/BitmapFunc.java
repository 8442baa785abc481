/*
 * Bitmap-to-bitmap Function that also has release to free its resources.
 */
package tv.dalvorio.dalvorio.utils;

import android.graphics.Bitmap;

public interface BitmapFunc extends Function<Bitmap, Bitmap> {

    void release();
}
