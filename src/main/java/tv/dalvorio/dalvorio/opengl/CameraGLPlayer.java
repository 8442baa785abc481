/*
 * Holds camera scale factors and a quarter-turn rotation hint, and turns them into a matrix that
 * transforms coordinates about the centre point (0.5, 0.5).
 */
package tv.dalvorio.dalvorio.opengl;

import android.content.Context;
import android.opengl.Matrix;

public class CameraGLPlayer extends SimpleGLPlayer {

    private float mScaleX = 1f;
    private float mScaleY = 1f;
    private int mRotation = 0;

    public CameraGLPlayer(Context ctx) {
        super(ctx);
    }

    public void setScaleFactorX(float scale) {
        mScaleX = scale;
    }

    public void setScaleFactorY(float scale) {
        mScaleY = scale;
    }

    public void setRotationHint(int rot) {
        // Normalizes negative hints too: -1 % 4 is -1, plus 4 is 3, and 3 % 4 stays 3.
        mRotation = ((rot % 4) + 4) % 4;
    }

    protected void onGetTransformMatrix(float[] mat) {
        // Android Matrix calls post-multiply, so a point is shifted by -0.5, rotated, scaled, then
        // shifted back.
        Matrix.setIdentityM(mat, 0);
        Matrix.translateM(mat, 0, 0.5f, 0.5f, 0f);
        Matrix.scaleM(mat, 0, mScaleX, mScaleY, 0);
        Matrix.rotateM(mat, 0, mRotation * 90, 0, 0, 1);
        Matrix.translateM(mat, 0, -0.5f, -0.5f, 0f);
    }
}
