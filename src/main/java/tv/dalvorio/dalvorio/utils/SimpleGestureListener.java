/*
 * Feeds every touch into a GestureDetector that calls back into this object, so subclasses
 * override only the gesture callbacks they need.
 */
package tv.dalvorio.dalvorio.utils;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class SimpleGestureListener extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener {
    private final GestureDetector mDetector;

    public SimpleGestureListener(Context c) {
        mDetector = new GestureDetector(c, this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        mDetector.onTouchEvent(event);
        // Returning true keeps the view receiving the rest of each touch stream.
        return true;
    }
}
