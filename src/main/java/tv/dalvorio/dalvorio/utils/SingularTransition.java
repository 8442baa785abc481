/*
 * Animates an int from one value to another over a fixed time and reports each step to a listener.
 * start reports the first value at once and schedules a Runnable that reposts itself every 20 ms
 * on the main looper. Each run turns the elapsed time into a fraction, clamps it to 1, passes it
 * through the interpolator and reports the scaled value. cancel removes the pending Runnable.
 */
package tv.dalvorio.dalvorio.utils;

import android.os.Handler;
import android.os.Looper;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

public class SingularTransition implements Transition<SingularTransition> {
    /**
     * Posting through the main looper runs every listener call on the main thread, whichever
     * thread calls start.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private static final int INTERVAL = 20;

    private final int from, to;
    private final int durationMs;
    private final Interpolator interpolator;
    private final ResultListener<Integer> listener;

    private long startTime;
    private final Runnable r = new Runnable() {
        @Override
        public void run() {
            final long now = System.currentTimeMillis();
            final int timePassed = (int) (now - startTime);
            // The run is reposted only while time remains, so the first run at or past the
            // duration uses fraction 1 and is the last report.
            if (timePassed < durationMs) {
                handler.postDelayed(this, INTERVAL);
            }

            float percentage = (float) (now - startTime) / durationMs;
            percentage = Math.min(1f, percentage);
            percentage = interpolator.getInterpolation(percentage);
            // Default case, 0 to 100 over 250 ms: at 125 ms the fraction is 0.5, and
            // DecelerateInterpolator gives 1-(1-0.5)^2 = 0.75, so 75 is reported.
            listener.onResult((int) (from + (to - from) * percentage));
        }
    };

    public SingularTransition(int from, int to, int durationMs, Interpolator interpolator, ResultListener<Integer> listener) {
        this.from = from;
        this.to = to;
        this.durationMs = durationMs;
        this.interpolator = interpolator;
        this.listener = listener;
    }

    public SingularTransition(int from, int to, ResultListener<Integer> listener) {
        // Defaults to 250 ms with a DecelerateInterpolator.
        this(from, to, 250, new DecelerateInterpolator(), listener);
    }

    @Override
    public SingularTransition start() {
        startTime = System.currentTimeMillis();
        listener.onResult(from);
        handler.postDelayed(r, INTERVAL);
        return this;
    }

    @Override
    public void cancel() {
        // Removing the callback stops later steps; a value already reported stays with the
        // listener.
        handler.removeCallbacks(r);
        startTime = Long.MIN_VALUE;
    }
}
