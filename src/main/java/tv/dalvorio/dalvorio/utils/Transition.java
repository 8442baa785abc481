/*
 * Contract for a cancellable animation whose start returns the same object, so calls can be
 * chained.
 */
package tv.dalvorio.dalvorio.utils;

public interface Transition<SELF extends Transition<SELF>> {
    public SELF start();

    public void cancel();
}
