/*
 * Immutable value carrying a single title string, set once in the constructor.
 */
package tv.dalvorio.dalvorio.utils;

public class VFXChosenEvent {
    public VFXChosenEvent(String title) {
        this.title = title;
    }

    public final String title;
}
