/*
 * Touch listener that splits a gesture into onDown at the first touch and onUp when the gesture
 * ends by a lift or a cancel. onDown's result is returned for the down event, and every other
 * action returns true.
 */
package tv.dalvorio.dalvorio.utils;

import android.view.MotionEvent;
import android.view.View;

public abstract class OnDownUpListener implements View.OnTouchListener{

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // The subclass decides here whether the down event is consumed.
                return onDown(v);
            case MotionEvent.ACTION_UP:
            // Cancel is handled like a lift, so onUp still runs when the gesture is taken away
            // before the finger lifts.
            case MotionEvent.ACTION_CANCEL:
                onUp(v);
                break;
        }
        return true;
    }
    public abstract boolean onDown(View v);
    public abstract void onUp(View v);
}
