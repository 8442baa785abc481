/*
 * Event wrapping an Integer through Box; a null value is rejected with IllegalArgumentException.
 */
package tv.dalvorio.dalvorio.utils;

public class MessageStateChangedEvent extends Box<Integer> {
    public MessageStateChangedEvent(Integer value) {
        super(value);
        if (value == null) {
            throw new IllegalArgumentException();
        }
    }
}
