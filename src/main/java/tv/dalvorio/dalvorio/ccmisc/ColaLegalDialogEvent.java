/*
 * Event carrying the action to run when the legal dialog is confirmed.
 */
package tv.dalvorio.dalvorio.ccmisc;

public class ColaLegalDialogEvent {
    public final Runnable confirmRunnable;

    public ColaLegalDialogEvent(Runnable confirmRunnable) {
        this.confirmRunnable = confirmRunnable;
    }
}
