/*
 * TransitionDrawable that keeps cycling forward and back on the main thread until resetTransition.
 * Each start schedules a reverse after the duration, and each reverse schedules a start.
 */
package tv.dalvorio.dalvorio.utils;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Handler;
import android.os.Looper;

public class ContinuousTransitionDrawable extends TransitionDrawable {
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public ContinuousTransitionDrawable(Drawable[] layers) {
        super(layers);
    }

    @Override
    public void startTransition(final int durationMillis) {
        super.startTransition(durationMillis);
        // Clearing pending posts keeps a single scheduled flip, so repeated calls do not stack;
        // with 300 ms it flips at 300, 600 and 900 ms.
        mHandler.removeCallbacksAndMessages(null);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                reverseTransition(durationMillis);
            }
        }, durationMillis);
    }

    @Override
    public void reverseTransition(final int duration) {
        super.reverseTransition(duration);
        mHandler.removeCallbacksAndMessages(null);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startTransition(duration);
            }
        }, duration);
    }

    @Override
    public void resetTransition() {
        // Cancels the pending flip first so the cycle does not restart after the reset.
        mHandler.removeCallbacksAndMessages(null);
        super.resetTransition();
    }
}
