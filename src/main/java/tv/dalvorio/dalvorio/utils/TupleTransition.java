/*
 * Animates several integers together from start to end values on the main thread, and hands each
 * frame to a ResultListener. The constructor splits an interleaved from/to array into
 * start-plus-delta pairs and a shared result array. start emits the starting values, then
 * schedules the runnable, which reposts itself every 20 ms until the duration has passed and then
 * emits a final frame. cancel removes any pending runnable.
 */
package tv.dalvorio.dalvorio.utils;

import android.os.Handler;
import android.os.Looper;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

public class TupleTransition implements Transition<TupleTransition> {
    private static final int INTERVAL = 20;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable r = new Runnable() {
        @Override
        public void run() {
            long now = System.currentTimeMillis();
            int timePassed = (int) (now - startTime);

            // Reposting happens before the frame is computed, so the frame on which timePassed
            // reaches durationMs is the last one, and its fraction clamps to 1.
            if (timePassed < durationMs) {
                handler.postDelayed(this, INTERVAL);
            }

            float percentage = (float) (now - startTime) / durationMs;
            percentage = Math.min(1f, percentage);
            percentage = interpolator.getInterpolation(percentage);

            for (int i = 0; i < result.length; i++) {
                // Each value is start plus delta times the interpolated fraction, truncated to
                // int; e.g. from 0 to 100 at fraction 0.5 gives 50. The same array instance is
                // filled and passed on every frame.
                result[i] = (int) (fromToPair[i][0] + fromToPair[i][1] * percentage);
            }

            listener.onResult(result);
        }
    };

    private final int durationMs;
    private final Interpolator interpolator;
    private final ResultListener<int[]> listener;
    private final int[][] fromToPair;
    private final int[] result;
    private long startTime;

    public TupleTransition(int[] fromTo, int durationMs, Interpolator interpolator, ResultListener<int[]> listener) {
        this.durationMs = durationMs;
        this.interpolator = interpolator;
        this.listener = listener;
        // Elements are read in from, to order; an odd trailing element is ignored.
        fromToPair = new int[fromTo.length >> 1][];
        result = new int[fromToPair.length];

        for (int i = 0; i < fromToPair.length; i++) {
            result[i] = fromTo[i << 1];
            fromToPair[i] = new int[2];
            fromToPair[i][0] = result[i];
            fromToPair[i][1] = fromTo[(i << 1) | 1] - result[i];
        }
    }

    public TupleTransition(int[] fromTo, ResultListener<int[]> listener) {
        // Defaults to a 250 ms animation with deceleration.
        this(fromTo, 250, new DecelerateInterpolator(), listener);
    }

    @Override
    public TupleTransition start() {
        startTime = System.currentTimeMillis();
        listener.onResult(result);
        handler.postDelayed(r, INTERVAL);
        return this;
    }

    @Override
    public void cancel() {
        handler.removeCallbacks(r);
        startTime = Long.MIN_VALUE;
    }
}
