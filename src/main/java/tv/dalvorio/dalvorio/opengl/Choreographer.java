/*
 * Drives a frame clock. A counter of actions is converted to microseconds through the frame rate.
 * Registered Dancers get onNotice when the counter moves through next, seekTo or requestNotice,
 * and get onAction when signal fires. signal uses a Timer to space actions one frame period apart.
 * start must run before signal can delay anything or requestNotice has any effect; pause drops the
 * Timer but keeps the counter, while stop also resets it to zero.
 */
package tv.dalvorio.dalvorio.opengl;

import android.os.SystemClock;

import java.util.Collections;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import tv.dalvorio.dalvorio.utils.DalvorioUtils;

public class Choreographer {

    private float mFrameRate = Float.NaN;

    private AtomicInteger mActionCount = new AtomicInteger(0);
    private long mLastActionTimeMs = 0;
    /**
     * Dancers are held through weak keys, so one referenced nowhere else can disappear without
     * resign being called.
     */
    private final Set<Dancer> mDancers = Collections.newSetFromMap(new WeakHashMap<Dancer, Boolean>());
    private Timer mTimer = null;
    private boolean mStrictTimeLine = false;

    private volatile boolean mPendingSync = false;

    private static long getCurrentTimeMs() {
        return SystemClock.uptimeMillis();
    }

    public void setFrameRate(float frameRate) {
        mFrameRate = frameRate;
    }

    public void start() {
        mTimer = new Timer();
    }

    private long getTimeUsFromActionCount(int actionCount) {
        // Example at 30 fps: count 45 gives 45,000,000 / 30 = 1,500,000 µs.
        return (long) ((actionCount * 1000000L) / getFrameRate());
    }

    public void setStrictTimeLine(boolean strict) {
        mStrictTimeLine = strict;
    }

    public interface Dancer {
        void onNotice(int actionCount, long timeUs);

        void onAction(int actionCount, long timeUs);
    }

    protected void signal() {
        mPendingSync = true;
        // Example at 30 fps: the period is 33 ms, so if the last action was 20 ms ago the task is
        // scheduled 13 ms out. With no Timer or no time left, onAction runs at once on the
        // caller's thread.
        long remainTime = getDelayMs() - Math.max(getCurrentTimeMs() - mLastActionTimeMs, 0);
        if (mTimer != null && remainTime > 0) {
            mTimer.schedule(new DanceTask(), remainTime);
        } else {
            doSynced();
        }
    }

    private class DanceTask extends TimerTask {

        @Override
        public void run() {
            doSynced();
        }
    }

    protected void requestNotice() {
        // Only advances the counter while started; next advances it regardless.
        if (mTimer != null) {
            _requestNotice();
        }
    }

    public long getCurrentTimeUs() {
        return getTimeUsFromActionCount(mActionCount.get());
    }

    public boolean seekTo(long timeUs) {
        int current = mActionCount.get();
        // Truncates: 1,500,000 µs at 30 fps gives frame 45, and dancers are noticed only when this
        // differs from the current count.
        int frameCount = (int) (timeUs * getFrameRate() / 1000000f);
        boolean bRet = frameCount != current;
        if (bRet) {
            mActionCount.lazySet(frameCount);
            dispatchNotice(frameCount);
        }
        return bRet;
    }

    private void _requestNotice() {
        dispatchNotice(mActionCount.incrementAndGet());
    }

    public void next() {
        _requestNotice();
    }

    public void fastForwardTo(long timeMs) {

    }

    private long getDelayMs() {
        // Truncated to whole milliseconds.
        return (long) (1000f / getFrameRate());
    }

    public void stop() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
            mTimer = null;
        }
        mLastActionTimeMs = 0;
        mActionCount.lazySet(0);
    }

    public void pause() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
            mTimer = null;
        }
    }

    public boolean isValid() {
        return mTimer != null;
    }

    protected void clearStage() {
        mDancers.clear();
    }

    public float getFrameRate() {
        // NaN means no rate was set, so the app-wide rate applies.
        return Float.isNaN(mFrameRate) ? DalvorioUtils.getFrameRate() : mFrameRate;
    }

    public void manage(Dancer d) {
        mDancers.add(d);
    }

    public void resign(Dancer d) {
        mDancers.remove(d);
    }

    private void dispatchNotice(int actionCount) {
        long timeUs = getTimeUsFromActionCount(actionCount);
        for (final Dancer d : mDancers) {
            d.onNotice(actionCount, timeUs);
        }
    }

    private void doSynced() {
        // Recorded before dispatch so the next signal measures its wait from this action.
        mLastActionTimeMs = getCurrentTimeMs();
        int actionCount = mActionCount.intValue();
        long timeUs = getTimeUsFromActionCount(actionCount);
        for (final Dancer d : mDancers) {
            d.onAction(actionCount, timeUs);
        }
        mPendingSync = false;
    }
}
