/*
 * Declares an empty public class with no fields or methods.
 */
package tv.dalvorio.dalvorio.utils;

public class EventRecorder {
}
