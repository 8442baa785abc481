/*
 * Wraps a Toast so toasts appear centred by default, and returns itself from setters so calls can
 * be chained before show.
 */
package tv.dalvorio.dalvorio.utils;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

public class TM {
    private final Toast mToast;

    /**
     * Private so that instances come only from the factories, which set the centring.
     */
    private TM(Toast t) {
        mToast = t;
    }

    public static TM makeText(Context c, CharSequence text, int length) {
        final Toast t = Toast.makeText(c, text, length);
        // A later setGravity call replaces this centring.
        t.setGravity(Gravity.CENTER, 0, 0);

        return new TM(t);
    }

    public static TM makeText(Context c, int resId, int length) {
        final Toast t = Toast.makeText(c, resId, length);
        t.setGravity(Gravity.CENTER, 0, 0);

        return new TM(t);
    }

    public TM setGravity(int gravity, int xOffset, int yOffset) {
        mToast.setGravity(gravity, xOffset, yOffset);

        return this;
    }

    public TM setView(View v) {
        mToast.setView(v);

        return this;
    }

    public void show() {
        mToast.show();
    }
}
