/*
 * Tells a registered view when a down event lands inside its on-screen visible area.
 */
package tv.dalvorio.dalvorio.utils;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

public class TouchInsideWatcher extends TouchWatcher {
    /**
     * One reused Rect avoids allocating on every event.
     */
    private Rect mRectTemp;

    public TouchInsideWatcher() {
        mRectTemp = new Rect();
    }

    @Override
    protected boolean dispatchTouchEvent(MotionEvent e, View v) {
        boolean handled = false;

        if (e.getAction() == MotionEvent.ACTION_DOWN && v.getVisibility() == View.VISIBLE) {
            v.getGlobalVisibleRect(mRectTemp);
            // Raw coordinates and the global visible rect are both in screen space.
            if (mRectTemp.contains((int) e.getRawX(), (int) e.getRawY())) {
                final Boolean result = notifyView(v);
                // A null callback result counts as not handled.
                handled = result == null ? handled : result;
            }
        }

        return handled;
    }
}
