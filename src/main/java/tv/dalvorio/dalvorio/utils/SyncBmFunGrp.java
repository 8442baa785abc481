/*
 * Chains two bitmap functions, func0 then func1 on its result, inside a caller-supplied lock, so
 * groups sharing that lock never run at once.
 */
package tv.dalvorio.dalvorio.utils;

import android.graphics.Bitmap;

public class SyncBmFunGrp implements Function<Bitmap, Bitmap> {
    private final Function<Bitmap, Bitmap> func0, func1;
    private final Object lock;

    public SyncBmFunGrp(Function<Bitmap, Bitmap> func0, Function<Bitmap, Bitmap> func1, Object lock) {
        this.func0 = func0;
        this.func1 = func1;
        this.lock = lock;
    }

    @Override
    public Bitmap apply(Bitmap bitmap) {
        synchronized (lock) {
            Bitmap bm = bitmap;
            // A null function is skipped; with both null the input comes back unchanged.
            if (func0 != null) {
                bm = func0.apply(bm);
            }
            if (func1 != null) {
                bm = func1.apply(bm);
            }

            return bm;
        }
    }
}
