/*
 * Event holding one int position and nothing else.
 */
package tv.dalvorio.dalvorio.ccmisc;

public class OnSaveMovieAsColaEvent {
    public final int position;

    public OnSaveMovieAsColaEvent(int p) {
        position = p;
    }
}
