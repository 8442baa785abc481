/*
 * Immutable event object carrying a single loggedIn flag.
 */
package tv.dalvorio.dalvorio.utils;

public class LoginStatusChangedEvent {
    public final boolean loggedIn;
    public LoginStatusChangedEvent(boolean loggedIn){
        this.loggedIn = loggedIn;
    }
}
