/*
 * Keeps views with their callbacks in a WeakHashMap, so an entry goes away once nothing else holds
 * its view. onTouchEvent passes each event to the subclass's dispatchTouchEvent for every
 * registered view and combines the results.
 */
package tv.dalvorio.dalvorio.utils;

import android.view.MotionEvent;
import android.view.View;

import java.util.Map;
import java.util.WeakHashMap;

public abstract class TouchWatcher {
    private final Map<View, Function<View, Boolean>> mViews = new WeakHashMap<>();

    public void addView(View v, Function<View, Boolean> r) {
        mViews.put(v, r);
    }

    public void removeView(View v) {
        mViews.remove(v);
    }

    public boolean onTouchEvent(MotionEvent e) {
        boolean handled = false;
        for (View v : mViews.keySet()) {
            // The non-short-circuit |= still offers the event to every view after one has handled
            // it.
            handled |= dispatchTouchEvent(e, v);
        }

        return handled;
    }

    protected Boolean notifyView(View v) {
        // Only views registered through addView may be passed here.
        return mViews.get(v).apply(v);
    }

    protected abstract boolean dispatchTouchEvent(MotionEvent e, View v);
}
