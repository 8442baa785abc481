/*
 * Turns a view's raw touches into scroll, scale and rotation callbacks on one listener. onTouch
 * feeds each event to a rotation detector, then the platform GestureDetector, then
 * ScaleGestureDetector. The inner listener classes forward only the values FxGestureListener
 * needs. The first finger down, and the final up or a cancel, bracket each gesture with
 * onGestureStart and onGestureEnd. The listener may be null or replaced at any time, since each
 * forward checks it.
 */
package tv.dalvorio.dalvorio.utils;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

public class FxGestureDetector implements View.OnTouchListener
{
    private final GestureDetector mDetector;
    private final ScaleGestureDetector mScaleDetector;
    private final RotateGestureDetector mRotateDetector = new RotateGestureDetector(new FxRotateListener());

    private FxGestureListener mListener;

    public FxGestureDetector(Context context)
    {
        mDetector = new GestureDetector(context, new FxSimpleGestureListener());
        mScaleDetector = new ScaleGestureDetector(context, new FxScaleListener());
    }

    public void setGestureListener(FxGestureListener l)
    {
        mListener = l;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        // ACTION_MASK strips the pointer index, so extra fingers (ACTION_POINTER_DOWN and
        // ACTION_POINTER_UP) do not start or end a gesture.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                if (mListener != null) mListener.onGestureStart();
                break;
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                if (mListener != null) mListener.onGestureEnd();
                break;
            }
        }
        mRotateDetector.onTouchEvent(event);
        mDetector.onTouchEvent(event);
        mScaleDetector.onTouchEvent(event);

        // Consuming every event keeps the rest of the stream coming to this view; returning false
        // on ACTION_DOWN would cut off later events.
        return true;
    }


    private class FxSimpleGestureListener implements GestureDetector.OnGestureListener
    {
        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        /**
         * distanceX and distanceY are the change since the previous onScroll, old position minus
         * new, so dragging right gives a negative distanceX.
         */
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (mListener != null) {
                mListener.onScroll(distanceX, distanceY);
            }
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {

        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }
    }

    private class FxScaleListener implements ScaleGestureDetector.OnScaleGestureListener
    {
        @Override
        public boolean onScale(ScaleGestureDetector detector)
        {
            if (mListener != null) {
                // Returning true makes the detector reset its baseline, so each factor is relative
                // to the previous onScale call; multiply them for the total scale.
                mListener.onScale(detector.getScaleFactor());
            }
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector)
        {
            // Returning true accepts the scale gesture; false would make the detector ignore it.
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector)
        {

        }
    }

    private class FxRotateListener implements RotateGestureDetector.OnRotateListener
    {
        @Override
        public boolean onRotate(float degrees, float focusX, float focusY)
        {
            if (mListener != null) {
                mListener.onRotate(degrees);
            }
            return false;
        }
    }

    public interface FxGestureListener
    {
        void onScroll(float distanceX, float distanceY);
        void onScale(float scaleFactor);
        void onRotate(float degrees);
        void onGestureStart();
        void onGestureEnd();
    }
}
