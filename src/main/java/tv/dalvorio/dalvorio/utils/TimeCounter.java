/*
 * Returns the milliseconds since the previous call or construction and moves the mark to now;
 * synchronized so concurrent callers get separate intervals.
 */
package tv.dalvorio.dalvorio.utils;

public class TimeCounter {
    private long now;
    private long start = System.currentTimeMillis();

    public synchronized long timePassed() {
        now = System.currentTimeMillis();
        final long passed = now - start;
        start = now;

        return passed;
    }
}
