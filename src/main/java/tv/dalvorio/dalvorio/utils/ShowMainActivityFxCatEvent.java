/*
 * Event with no fields; posting a new instance is the whole signal.
 */
package tv.dalvorio.dalvorio.utils;

public class ShowMainActivityFxCatEvent{
    public ShowMainActivityFxCatEvent() {
    }
}
