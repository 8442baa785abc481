package tv.dalvorio.dalvorio.utils;

import android.view.MotionEvent;

/**
 * Reports how far the line through the first two pointers turns between moves, in degrees
 * (clockwise on screen is positive), with the midpoint of the two pointers as focus.
 */
public class RotateGestureDetector {
    private final OnRotateListener mListener;
    private boolean mInProgress = false;
    private float mLastAngle;

    public RotateGestureDetector(OnRotateListener listener) {
        mListener = listener;
    }

    public boolean onTouchEvent(MotionEvent e) {
        switch (e.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_POINTER_DOWN:
                if (e.getPointerCount() == 2) {
                    mLastAngle = angle(e);
                    mInProgress = true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mInProgress && e.getPointerCount() >= 2) {
                    final float angle = angle(e);
                    // Keeps the step within -180..180, so crossing the ±180 line is not a full turn.
                    float delta = angle - mLastAngle;
                    if (delta > 180) delta -= 360;
                    else if (delta < -180) delta += 360;
                    mLastAngle = angle;
                    return mListener.onRotate(delta, (e.getX(0) + e.getX(1)) / 2, (e.getY(0) + e.getY(1)) / 2);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mInProgress = false;
                break;
        }
        return false;
    }

    private static float angle(MotionEvent e) {
        return (float) Math.toDegrees(Math.atan2(e.getY(1) - e.getY(0), e.getX(1) - e.getX(0)));
    }

    public interface OnRotateListener {
        boolean onRotate(float degrees, float focusX, float focusY);
    }
}
