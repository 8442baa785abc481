/*
 * Playback listener for start, stop and self-start, and for progress as an int ms value.
 */
package tv.dalvorio.dalvorio.opengl;

public interface MovieCallback {

    void onStart();

    void onProgress(int ms);

    void onStop();

    void onSelfStart();
}
