/*
 * Touch listener that calls onDown only for the first pointer's ACTION_DOWN and ignores every
 * other action. It always returns false, so it never consumes the event and the view's own touch
 * handling still runs.
 */
package tv.dalvorio.dalvorio.utils;

import android.view.MotionEvent;
import android.view.View;

public abstract class OnDownListener implements View.OnTouchListener{

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                onDown(v);
                break;
        }
        return false;
    }
    public abstract void onDown(View v);
}
