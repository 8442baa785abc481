/*
 * Draws a thumbnail strip with a selectable time range: frames outside the range are drawn
 * desaturated, frames inside are drawn normally, and two handles mark the range edges. Touch goes
 * through a GestureDetector whose listener picks the nearer handle on down, turns horizontal
 * scroll pixels into milliseconds and hands them to applyTime. applyTime clamps start and end
 * against the total duration and the minimum length. Each time change recomputes the pixel
 * positions used by drawThumbnails and reports the new range to the TrimmerListener. Lifting or
 * cancelling the touch ends the drag and sends onTrimEnd.
 */
package tv.dalvorio.dalvorio.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import tv.dalvorio.dalvorio.R;

public class TrimmerStrip extends ThumbnailStrip {

    /**
     * One-element arrays, so that applyPendingScrollX can update either the start or the end time
     * through the same reference.
     */
    private int[] mStartMS = new int[] {
        0
    }, mEndMS = new int[] {
        0
    };
    private int mMinDurationMS = 0;
    /**
     * Pixel positions of the range edges, padding included, recomputed by updatePosX. The initial
     * maximum end keeps the right gray pass from running before any layout or duration, and
     * onMeasure caps it to the measured width.
     */
    private int mStartPosX = 0, mEndPosX = Integer.MAX_VALUE;

    private Drawable mDwHandleLeft;
    private Drawable mDwHandleRight;
    private Paint mPtGray;
    /**
     * Applied in onDraw to whichever handle is being dragged.
     */
    private ColorFilter mCFEnhanced;

    private static final int DRAG_NULL = 0;
    private static final int DRAG_LEFT = 1;
    private static final int DRAG_RIGHT = 2;

    /**
     * DRAG_LEFT or DRAG_RIGHT while a finger moves a handle; it picks the clamping order in
     * applyTime and the highlighted handle in onDraw.
     */
    private int mDragStatus = DRAG_NULL;
    private GestureDetector mDetector;
    private TrimmerListener mListener;

    public TrimmerStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDetector = new GestureDetector(context, new DragListener());

        Resources res = context.getResources();
        mDwHandleLeft = res.getDrawable(R.drawable.ic_handle_left);
        mDwHandleRight = res.getDrawable(R.drawable.ic_handle_right);

        ColorMatrix cm = new ColorMatrix();
        // Saturation 0.1 leaves a trace of color, so frames outside the range look faded rather
        // than fully gray.
        cm.setSaturation(0.1f);
        ColorFilter f = new ColorMatrixColorFilter(cm);
        mPtGray = new Paint();
        mPtGray.setColorFilter(f);

        ColorMatrix cm1 = new ColorMatrix(new float[] {
                0, 0, 0, 0, 0xff,//
                0, 0, 0, 0, 0,//
                0, 0, 0, 0, 0,//
                0, 0, 0, 1, 0 //
        });
        mCFEnhanced = new ColorMatrixColorFilter(cm1);

    }

    /**
     * Re-clamps the current range at once, which also notifies the listener.
     */
    public void setMinDurationMS(int durationMS) {
        mMinDurationMS = durationMS;
        applyTime();
        invalidate();
    }

    /**
     * Maps times to pixels across the padded inner width. With a 1000 px view, 20 px padding on
     * each side and a 10000 ms duration, a start of 2500 ms gives 2500 * 960 / 10000 + 20 = 260.
     * When the duration or width is zero, the old positions are kept.
     */
    private void updatePosX() {
        int totalDuration = getDurationMS();
        if (totalDuration > 0 && getWidth() > 0) {
            int width = getWidth() - getPaddingLeft() - getPaddingRight();
            mStartPosX = mStartMS[0] * width / totalDuration + getPaddingLeft();
            mEndPosX = mEndMS[0] * width / totalDuration + getPaddingLeft();
        }
    }

    public void setTrimmerListener(TrimmerListener l) {
        mListener = l;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas); // Draw the thumbnails

        int totalDuration = getDurationMS();
        if (totalDuration > 0) {
            int width = getWidth() - getPaddingLeft() - getPaddingRight();
            int height = getHeight();
            // Computed again here rather than read from the fields, so the handles follow the
            // current times even if updatePosX has not run since they changed.
            int startX = mStartMS[0] * width / totalDuration + getPaddingLeft();
            int endX = mEndMS[0] * width / totalDuration + getPaddingLeft();
            switch (mDragStatus) {
            case DRAG_LEFT:
                mDwHandleLeft.setColorFilter(mCFEnhanced);
                mDwHandleRight.setColorFilter(null);
                break;
            case DRAG_RIGHT:
                mDwHandleLeft.setColorFilter(null);
                mDwHandleRight.setColorFilter(mCFEnhanced);
                break;
            default:
                mDwHandleLeft.setColorFilter(null);
                mDwHandleRight.setColorFilter(null);
                break;
            }

            // The left handle sits just inside the start and the right handle just inside the end,
            // so both stay within the selected range.
            mDwHandleLeft.setBounds(startX, 0,
                    startX + mDwHandleLeft.getIntrinsicWidth(), height);
            mDwHandleRight.setBounds(endX - mDwHandleRight.getIntrinsicWidth(),
                    0, endX, height);

            mDwHandleLeft.draw(canvas);
            mDwHandleRight.draw(canvas);
        }
    }

    @Override
    protected void drawThumbnails(Canvas canvas) {
        int i = 0;
        float drawPosX = getPaddingLeft();

        if (mStartPosX > 0) {
            canvas.save();
            canvas.clipRect(0, 0, mStartPosX, getHeight());
            // Draw the gray scale thumbnails
            for (; drawPosX <= mStartPosX; i++) {
                if (getBitmapAt(i) == null) {
                    canvas.restore();
                    return;
                }

                drawGrayScaleAt(canvas, getBitmapAt(i), drawPosX,
                        getPaddingTop(), getAlphaAt(i));

                drawPosX += getThumbnailWidth();
            }
            canvas.restore();
        }

        // Draw the normal thumbnails
        canvas.save();
        canvas.clipRect(mStartPosX, 0, mEndPosX, getHeight());
        // Steps back one thumbnail so the frame that crosses the start edge is drawn again, now in
        // color, for its part inside the range.
        if (i > 0) {
            drawPosX -= getThumbnailWidth();
            i--;
        }

        for (; drawPosX <= mEndPosX && i < getNumThumbnails(); i++) {
            if (getBitmapAt(i) == null) {
                canvas.restore();
                return;
            }

            drawBitmapAt(canvas, getBitmapAt(i), drawPosX, getPaddingTop(),
                    getAlphaAt(i));

            drawPosX += getThumbnailWidth();
        }

        canvas.restore();

        if (mEndPosX < getWidth()) {
            canvas.save();
            canvas.clipRect(mEndPosX, 0, getWidth(), getHeight());
            // Same step back for the frame crossing the end edge, so its right part is redrawn in
            // gray.
            drawPosX -= getThumbnailWidth();
            i--;
            // Draw the gray scale thumbnails
            for (; drawPosX <= getWidth() && i < getNumThumbnails(); i++) {
                if (getBitmapAt(i) == null) {
                    canvas.restore();
                    return;
                }

                drawGrayScaleAt(canvas, getBitmapAt(i), drawPosX,
                        getPaddingTop(), getAlphaAt(i));

                drawPosX += getThumbnailWidth();
            }
            canvas.restore();
        }

    }

    /**
     * Draws through the desaturating paint. Alpha is set on each call because every gray thumbnail
     * shares this paint.
     */
    protected void drawGrayScaleAt(Canvas canvas, Bitmap bm, float left,
            float top, int alpha) {
        mPtGray.setAlpha(alpha);
        canvas.drawBitmap(bm, left, top, mPtGray);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Keeps the end position from lying past the view before updatePosX has a width to work
        // with.
        mEndPosX = Math.min(mEndPosX, MeasureSpec.getSize(widthMeasureSpec));
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void setDurationMS(int durationMS) {
        super.setDurationMS(durationMS);
        mStartMS[0] = 0;
        mEndMS[0] = durationMS;
        updatePosX();
        if (mListener != null) {
            mListener.onTrimmed(mStartMS[0], mEndMS[0]);
        }
        invalidate();
    }

    /**
     * With no drag, or with the left handle moving, the start is clamped first so it leaves room
     * for the minimum length, and then the end is pushed out to keep that length. Example:
     * duration 10000, minimum 2000, start dragged to 9000 and end at 9500 gives start 8000 and end
     * 10000. Moving the right handle clamps the end first, to between the minimum and the
     * duration, then pulls the start back if needed.
     */
    private void applyTime() {
        switch (mDragStatus) {
        case DRAG_NULL:
        case DRAG_LEFT:
            mStartMS[0] = Math.max(0, Math.min(mStartMS[0], getDurationMS()
                    - mMinDurationMS));
            mEndMS[0] = Math.min(getDurationMS(),
                    Math.max(mStartMS[0] + mMinDurationMS, mEndMS[0]));
            break;
        case DRAG_RIGHT:
            mEndMS[0] = Math.min(getDurationMS(),
                    Math.max(mEndMS[0], mMinDurationMS));
            mStartMS[0] = Math.max(0, Math.min(mStartMS[0], mEndMS[0]
                    - mMinDurationMS));
            break;
        }
        updatePosX();
        invalidate();

        if (mListener != null) {
            mListener.onTrimmed(mStartMS[0], mEndMS[0]);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean ret = false;
        // Both the base class and the detector see every event. Once a drag has begun, the event
        // is claimed whatever they return.
        ret |= super.onTouchEvent(event);
        ret |= mDetector.onTouchEvent(event);
        if (mDragStatus != DRAG_NULL) {
            ret = true;
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Up or cancel ends the drag after the detector has handled the event. It clears
                // the highlight on the next draw and tells the listener the trim is finished.
                mDragStatus = DRAG_NULL;
                if (mListener != null)
                    mListener.onTrimEnd();

                invalidate();
                break;
            }
        }
        return ret;
    }

    private class DragListener implements GestureDetector.OnGestureListener {

        /**
         * Scroll distance in pixels not yet turned into whole milliseconds, kept for each handle
         * so that slow drags still add up.
         */
        private float[] pendingStart = new float[] { 0 }, pendingEnd = new float[] { 0 };

        @Override
        public boolean onDown(MotionEvent e) {
            int totalDuration = getDurationMS();
            if (totalDuration > 0) {
                // getDownStatus never returns DRAG_NULL, so any down with a positive duration
                // claims the gesture. The accumulators restart for each drag.
                mDragStatus = getDownStatus(e.getX(), e.getY());
                pendingEnd[0] = 0;
                pendingStart[0] = 0;
                // Returning true on down lets the detector report the scroll events that follow.
                return mDragStatus != DRAG_NULL;
            }
            return false;
        }

        private int getDownStatus(float x, float y) {
            // The handle nearer the touch wins: a touch left of the midpoint between the two edges
            // moves the start, otherwise it moves the end.
            if (x < (mStartPosX + mEndPosX) / 2) {
                return DRAG_LEFT;
            } else {
                return DRAG_RIGHT;
            }
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2,
                float distanceX, float distanceY) {
            // distanceX is the previous x minus the current x, so subtracting it makes a rightward
            // move positive. 1 and 2 match DRAG_LEFT and DRAG_RIGHT.
            if (1 == mDragStatus) {
                pendingStart[0] -= distanceX;
                applyPendingScrollX(pendingStart, mStartMS);
            } else if (2 == mDragStatus) {
                pendingEnd[0] -= distanceX;
                applyPendingScrollX(pendingEnd, mEndMS);
            }
            updatePosX();
            return true;
        }

        /**
         * Converts accumulated pixels to milliseconds over the full view width and keeps the
         * fraction. With a 10000 ms duration on a 1000 px view, 2.5 px gives 25 ms and leaves 0,
         * while 0.05 px gives 0 and stays pending. Only a nonzero step changes the time and
         * reaches applyTime.
         */
        private void applyPendingScrollX(float[] x, int[] timeMS) {
            int progress = (int) (x[0] * getDurationMS() / getWidth());
            if (progress != 0) {
                x[0] -= (float) getWidth() * progress / getDurationMS();
                timeMS[0] += progress;
                applyTime();
            }
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2,
                float velocityX, float velocityY) {
            return false;
        }

    }

    /**
     * Receives each new range in milliseconds, and a separate call when the user lets go of a
     * handle.
     */
    public interface TrimmerListener {

        void onTrimmed(int startMS, int endMS);

        void onTrimEnd();
    }

}
