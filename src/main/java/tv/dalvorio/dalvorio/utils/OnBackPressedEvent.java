/*
 * Abstract event that carries one action, intercept, which each subclass implements for its
 * receiver to call.
 */
package tv.dalvorio.dalvorio.utils;

public abstract class OnBackPressedEvent {
    public abstract void intercept();
}
