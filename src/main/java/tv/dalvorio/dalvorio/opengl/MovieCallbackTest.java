/*
 * Callback interface for FXMovieViewTest playback events: start, stop, prepared and integer
 * progress.
 */
package tv.dalvorio.dalvorio.opengl;

public interface MovieCallbackTest {
    public void onStart(FXMovieViewTest player);

    public void onStop(FXMovieViewTest player);

    public void onPrepared(FXMovieViewTest player);

    public void onProgress(FXMovieViewTest player, int progress);
}
