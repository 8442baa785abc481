/*
 * Immutable event that pairs an enabled flag with a target class, so a receiver can check
 * targetClass before it applies the flag.
 */
package tv.dalvorio.dalvorio.utils;

public class RefreshEnableEvent {
    public final boolean enabled;
    public final Class<?> targetClass;

    public RefreshEnableEvent(boolean enabled, Class<?> targetClass) {
        this.enabled = enabled;
        this.targetClass = targetClass;
    }
}
