/*
 * Measures the average time between ticks over a fixed number of ticks. The first tick records a
 * start time, and the tick whose count equals the total reports the elapsed time divided by the
 * number of gaps, then resets.
 */
package tv.dalvorio.dalvorio.utils;

import android.os.SystemClock;

import java.util.concurrent.atomic.AtomicInteger;

public class Ticker {
    private long mStartMs;
    private final AtomicInteger mCounter = new AtomicInteger(0);
    private final int mTotalTicks;

    private final ResultListener<Long> mListener;

    public Ticker(int ticks, ResultListener<Long> listener) {
        mTotalTicks = ticks;
        mListener = listener;
    }

    public void clear() {
        mCounter.set(0);
    }

    public void tick() {
        final int count = mCounter.incrementAndGet();
        if (count == 1) {
            // uptimeMillis is unaffected by wall-clock changes.
            mStartMs = SystemClock.uptimeMillis();
        } else if (count == mTotalTicks) {
            // Example: 10 ticks with 900 ms between the first and the last reports 100.
            mListener.onResult((SystemClock.uptimeMillis() - mStartMs) / (mTotalTicks - 1));
            // Resetting makes the next tick start a fresh measurement.
            clear();
        }
    }
}
