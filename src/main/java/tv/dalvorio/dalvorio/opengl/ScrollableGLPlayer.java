/*
 * Extends SimpleGLPlayer with drag-to-pan over a scaled image. Touches go to a GestureDetector
 * whose scroll callback turns pixel drags into view-size fractions and clamps them.
 * onGetTransformMatrix then scales about the centre and applies that offset to the matrix supplied
 * by the superclass.
 */
package tv.dalvorio.dalvorio.opengl;

import android.content.Context;
import android.opengl.Matrix;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class ScrollableGLPlayer extends SimpleGLPlayer {

    private float mScaleX;
    private float mScaleY;
    private float mTranslateX;
    private float mTranslateY;
    private GestureDetector mDetector;
    private int mWidth;
    private int mHeight;
    private int mRotationHint;

    public ScrollableGLPlayer(Context context) {
        super(context);

        mScaleX = mScaleY = 1.0f;
        mTranslateX = mTranslateY = 0.0f;
        mRotationHint = 0;

        mDetector = new GestureDetector(context, new ScrollListener());
    }

    public void setScaleFactorX(float scale) {
        mScaleX = scale;
    }

    public void setScaleFactorY(float scale) {
        mScaleY = scale;
    }

    public void setRotationHint(int rotationHint) {
        // Two steps keep the hint in 0 to 3: -5 % 4 is -1, and (-1 + 4) % 4 is 3.
        rotationHint %= 4;
        rotationHint =  (rotationHint + 4) % 4;
        mRotationHint = rotationHint;
    }

    public int getRotationHint() {
        return mRotationHint;
    }

    public float getTranslateX() {
        return mTranslateX;
    }

    public float getTranslateY() {
        return mTranslateY;
    }

    public float getScaleFactorX() {
        return mScaleX;
    }

    public float getScaleFactorY() {
        return mScaleY;
    }

    @Override
    protected void onGetTransformMatrix(float[] mat) {
        super.onGetTransformMatrix(mat);
        // Translating to (0.5, 0.5), scaling, then translating back scales about the centre rather
        // than the origin. The pan offset is applied after this.
        Matrix.translateM(mat, 0, 0.5f, 0.5f, 0.0f);
        Matrix.scaleM(mat, 0, mScaleX, mScaleY, 0.0f);
        Matrix.translateM(mat, 0, -0.5f, -0.5f, 0.0f);
        Matrix.translateM(mat, 0, mTranslateX, mTranslateY, 0.0f);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Every event is consumed here and the superclass dispatch is not called.
        mDetector.onTouchEvent(event);
        return true;
    }

    private class ScrollListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Dividing by the measured size turns pixels into a fraction of the view. The distance
            // is subtracted so the image follows the finger.
            float transX = mTranslateX - distanceX / mWidth;
            float transY = mTranslateY - distanceY / mHeight;

            // Bounds the pan so a scaled image stays inside the view. With scale 0.5, the
            // threshold is 0.5 / 0.5 / 2 = 0.5.
            float xThreshold = (1.0f - mScaleX) / mScaleX / 2.0f;
            float yThreshold = (1.0f - mScaleY) / mScaleY / 2.0f;

            transX = Math.max(Math.min(transX, xThreshold), -xThreshold);
            transY = Math.max(Math.min(transY, yThreshold), -yThreshold);

            mTranslateX = transX;
            mTranslateY = transY;
            return true;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Cached for onScroll, which divides drag distances by these sizes.
        mWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        mHeight = View.MeasureSpec.getSize(heightMeasureSpec);
    }
}
