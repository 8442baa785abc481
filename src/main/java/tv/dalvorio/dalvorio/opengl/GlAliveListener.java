/*
 * Callback told when the GL view is live; it also supplies a liaison.
 */
package tv.dalvorio.dalvorio.opengl;

import android.opengl.GLSurfaceView;

public interface GlAliveListener {

    void onGlOnline(GLSurfaceView glView);

    FxPlayerLiaison getLiaison();

}
