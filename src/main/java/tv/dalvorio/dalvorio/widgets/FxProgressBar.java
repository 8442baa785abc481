/*
 * Draws a handle over the CoverBar timeline, together with a playback pointer, and lets the user
 * drag the handle along the timeline. Positions are kept in microseconds and mapped to pixels in
 * onDraw against getDurationUs, whose value an animated override can replace. Touches pass through
 * dispatchTouchEvent to a GestureDetector whose DragListener moves the handle and the pointer by
 * the same amount and reports the new pointer position. Two Scrollers, advanced in computeScroll,
 * animate the handle growing to full width and the pointer's return to zero. The inner
 * HandleDrawable paints the handle and fades its alpha on press and release.
 */
package tv.dalvorio.dalvorio.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.animation.BounceInterpolator;
import android.widget.Scroller;

import tv.dalvorio.dalvorio.R;
import tv.dalvorio.dalvorio.utils.ColorUtils;
import tv.dalvorio.dalvorio.utils.ResultListener;
import tv.dalvorio.dalvorio.utils.SingularTransition;
import tv.dalvorio.dalvorio.utils.Transition;

public class FxProgressBar extends CoverBar {
    /**
     * Handle start in microseconds; the handle covers the span from this value to this value plus
     * mHandleDurationUs.
     */
    private long mCurrentHandlePositionUs;
    private long mHandleDurationUs;
    /**
     * When true, setPointerUs is ignored and touches drag the handle; when false, touches only
     * reach CoverBar.
     */
    private boolean mDragEnabled = false;

    private Paint mPt = new Paint();
    /**
     * A negative value means no override, so getDurationUs falls back to CoverBar's duration.
     */
    private long mOverrideDurationUs = -1l;
    private long mCurrentPointerPositionUs;
    private float mPointerWidth;
    private int mColorPointer;
    private HandleDrawable mDwHandle;
    private GestureDetector mDetector;
    /**
     * Once fill has set this, onDraw stops placing the handle by its time span, drags stop, and
     * updateFxColor always picks the first color.
     */
    private boolean isFill = false;
    private float mPointerRadius;
    /**
     * Runs from 0 to 10000; computeScroll uses the ratio of those values as the handle's width
     * fraction.
     */
    private Scroller mFillScroller;
    /**
     * Works in milliseconds because Scroller positions are ints; computeScroll multiplies by 1000
     * to get microseconds.
     */
    private Scroller mPointerScroller;
    private ResultListener<Long> mPointerListener;

    public FxProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDwHandle = new HandleDrawable(context);
        Resources res = context.getResources();
        float density = res.getDisplayMetrics().density;
        mPointerWidth = 6 * density;
        mPointerRadius = 6 * density;

        mColorPointer = res.getColor(R.color.red);
        mDetector = new GestureDetector(context, new DragListener());

        mFillScroller = new Scroller(context, new BounceInterpolator());
        mPointerScroller = new Scroller(context, new BounceInterpolator());
    }

    public void overrideDurationUs(final long durationUs) {
        final long currentOverrideDurationUs = getDurationUs();
        // Steps the effective duration from its current value to durationUs over results 0 to 100.
        // With current 10,000,000 and target 4,000,000, result 50 gives 10,000,000 + (-6,000,000 *
        // 50 / 100) = 7,000,000; result 100 sets the exact target.
        new SingularTransition(0, 100, new ResultListener<Integer>() {

            @Override public void onResult(Integer result) {
                if (result == 100) {
                    FxProgressBar.this.mOverrideDurationUs = durationUs;
                }
                else {
                    FxProgressBar.this.mOverrideDurationUs = currentOverrideDurationUs
                            + (durationUs - currentOverrideDurationUs) * result / 100;
                }
                invalidate();
            }
        }).start();
    }

    public void adjustHandleEnd() {
        // Makes the handle end where the pointer is: a handle at 2,000,000 with the pointer at
        // 5,000,000 gets a length of 3,000,000.
        mHandleDurationUs = (mCurrentPointerPositionUs - mCurrentHandlePositionUs);
    }

    public void adjustProgressEnd() {
        // Sets the duration to the pointer position at once, without the transition that
        // overrideDurationUs uses.
        mOverrideDurationUs = mCurrentPointerPositionUs;
    }

    private void updateFxColor() {
        // The handle gets the first color while filled or while the pointer lies within the handle
        // span, ends included, and the second color otherwise.
        if (isFill
                || (mCurrentPointerPositionUs >= mCurrentHandlePositionUs && mCurrentPointerPositionUs <= mCurrentHandlePositionUs
                        + mHandleDurationUs)) {
            mDwHandle.setFxColor(0xffffff);
        }
        else {
            mDwHandle.setFxColor(0x999999);
        }
    }

    @Override public long getDurationUs() {
        return mOverrideDurationUs < 0 ? super.getDurationUs() : mOverrideDurationUs;
    }

    public long getCurrentHandlePosition() {
        return mCurrentHandlePositionUs;
    }

    public long getHandleDurationUs() {
        return mHandleDurationUs;
    }

    public void setPointerListener(ResultListener<Long> l) {
        mPointerListener = l;
    }

    public void setData(long fxDurationUs, String path, String address) {
        mHandleDurationUs = fxDurationUs;
        // Configures CoverBar before setData(path, address) so the settings are in place for the
        // data it loads.
        setExpectedTotalNumPic(12);
        setForceSquareCrop(0);
        updateFxColor();
        setData(path, address);
    }

    public void fill() {
        isFill = true;

        mFillScroller.abortAnimation();
        // Uses Scroller's default duration; only the ratio of progress to 10000 matters in
        // computeScroll.
        mFillScroller.startScroll(0, 0, 10000, 0);

        invalidate();
    }

    public void resetPointer() {
        mPointerScroller.abortAnimation();
        // Animates from the current position in milliseconds back to 0 over 1000 ms; computeScroll
        // writes each step back into mCurrentPointerPositionUs.
        mPointerScroller.startScroll((int) (mCurrentPointerPositionUs / 1000), 0, (int) (-mCurrentPointerPositionUs / 1000), 0, 1000);

        invalidate();
    }

    public void setPointerUs(long currentPositionUs) {
        if (!mDragEnabled) {
            // The pointer only moves forward and never past the duration: with the pointer at
            // 3,000,000 and a duration of 8,000,000, an input of 2,000,000 leaves it at 3,000,000,
            // and 9,000,000 clamps to 8,000,000.
            mCurrentPointerPositionUs = Math.min(Math.max(currentPositionUs, mCurrentPointerPositionUs), getDurationUs());
            updateFxColor();
            invalidate();
        }
    }

    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean handled = super.dispatchTouchEvent(ev);

        if (!isFill && mDragEnabled) {
            // Gestures are skipped while the pointer reset runs, because computeScroll and
            // onScroll would both write the pointer position.
            if (mPointerScroller.isFinished()) {
                mDetector.onTouchEvent(ev);
            }

            switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                mDwHandle.highlight();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDwHandle.dehighlight();
                break;
            }

            // Claiming every event, ACTION_DOWN included, keeps the rest of the gesture coming to
            // this view.
            handled = true;
        }

        return handled;
    }

    public void computeScroll() {
        super.computeScroll();

        if (mFillScroller.computeScrollOffset()) {
            int startX = mFillScroller.getStartX();
            int endX = mFillScroller.getFinalX();
            // Grows the handle from the center: at 5000 of 10000 on an 800 px view it is 400 px
            // wide, from 200 to 600.
            int newOuterW = getWidth() * (mFillScroller.getCurrX() - startX) / (endX - startX);
            int halfW = newOuterW / 2;
            int cX = getWidth() / 2;
            mDwHandle.setBounds(cX - halfW, getPaddingTop(), cX + halfW, getHeight() - getPaddingBottom());
            invalidate();
        }

        if (mPointerScroller.computeScrollOffset()) {
            mCurrentPointerPositionUs = ((long) mPointerScroller.getCurrX()) * 1000l;
            updateFxColor();
            invalidate();
        }
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (isPrepared()) {
            // At least 1, so the position-to-pixel divisions below never divide by zero.
            long durationUs = Math.max(1l, getDurationUs());
            if (!isFill) {
                // Maps microseconds to pixels linearly: on a 1000 px view with a 10,000,000
                // duration, a handle at 2,000,000 with length 3,000,000 spans 200 to 500.
                mDwHandle.setBounds((int) (getWidth() * mCurrentHandlePositionUs / durationUs),
                        getPaddingTop(),
                        (int) (getWidth() * (mCurrentHandlePositionUs + mHandleDurationUs) / durationUs),
                        getHeight() - getPaddingBottom());
            }
            mDwHandle.draw(canvas);

            // Scales over the width minus the pointer's own width so that a pointer at the full
            // duration still fits inside the view.
            float pointerLeft = (getWidth() - mPointerWidth) * mCurrentPointerPositionUs / durationUs;
            mPt.setStyle(Paint.Style.FILL);
            mPt.setColor(mColorPointer);

            canvas.drawRoundRect(new RectF(pointerLeft, 0, pointerLeft + mPointerWidth, getHeight()), mPointerRadius, mPointerRadius, mPt);
        }
    }

    public void setDragEnabled(boolean b) {
        mDragEnabled = b;
    }

    /**
     * Paints the handle as a rounded rectangle with the centered text "fx" and an arrow at each
     * end, showing the text and arrows only when the bounds are wide enough. Its alpha is animated
     * by SingularTransition, which calls back through onResult.
     */
    private class HandleDrawable extends Drawable implements ResultListener<Integer>{
        private Paint pt = new Paint();
        private float rx, ry;
        private int colorFx;
        private int colorText;

        private final Drawable arrowLeft;
        private final Drawable arrowRight;

        private int currentAlpha = 0x88;
        private float textHeight;
        private Transition currentSingularTransition;
        /**
         * Before the first setBounds the minimum widths are Integer.MIN_VALUE, so both width
         * checks in draw pass.
         */
        private int minWidthForArrow = Integer.MIN_VALUE;
        private static final String STR_FX = "fx";
        private float textWidth;
        private int minWidthForText = Integer.MIN_VALUE;

        public HandleDrawable(Context c) {
            Resources res = c.getResources();
            rx = res.getDisplayMetrics().density * 4;
            ry = res.getDisplayMetrics().density * 4;

            arrowLeft = res.getDrawable(R.drawable.ic_back);
            arrowRight = res.getDrawable(R.drawable.ic_forward);
            colorText = res.getColor(R.color.red);

            // Ignores the arrows' own RGB, sets each channel to the matching channel of colorText,
            // and keeps their alpha, so only their shape is kept and they take the text color.
            float[] m = new float[] {
                    0, 0, 0, 0, (colorText >> 16) & 0xff, // R
                    0, 0, 0, 0, (colorText >> 8) & 0xff, // G
                    0, 0, 0, 0, (colorText) & 0xff, // B
                    0, 0, 0, 1, 0, // A
            };
            ColorFilter tintFilter = new ColorMatrixColorFilter(new ColorMatrix(m));
            arrowLeft.setColorFilter(tintFilter);
            arrowRight.setColorFilter(tintFilter);

            float textSize = res.getDisplayMetrics().density * 16;
            pt.setTextSize(textSize);
            Rect r = new Rect();
            pt.getTextBounds(STR_FX, 0, STR_FX.length(), r);
            pt.setAntiAlias(true);
            textHeight = r.height();
            textWidth = r.width();
        }

        public void setFxColor(int i) {
            colorFx = ColorUtils.applyAlpha(currentAlpha, i);
        }

        @Override public void onResult(Integer result) {
            currentAlpha = result;
            // Reapplies the new alpha to the color already set, so each transition step keeps the
            // current RGB.
            colorFx = ColorUtils.applyAlpha(currentAlpha, colorFx);
            invalidateSelf();
        }

        public void highlight(){
            // Cancelling the running transition first keeps two transitions from writing
            // currentAlpha at once.
            if(currentSingularTransition != null) currentSingularTransition.cancel();

            currentSingularTransition = new SingularTransition(currentAlpha, 0xc0, this).start();
        }

        public void dehighlight() {
            if(currentSingularTransition != null) currentSingularTransition.cancel();

            currentSingularTransition = new SingularTransition(currentAlpha, 0x88, this).start();
        }

        @Override public void draw(Canvas canvas) {
            pt.setColor(colorFx);

            Rect bounds = getBounds();
            canvas.drawRoundRect(new RectF(bounds.left, bounds.top, bounds.right, bounds.bottom), rx, ry, pt);
            if (bounds.width() >= minWidthForText) {
                pt.setColor(colorText);
                pt.setTextAlign(Paint.Align.CENTER);
                // Adding textHeight to the vertical sum centers the glyphs on the handle's middle
                // line, since the y passed to drawText is the baseline.
                canvas.drawText(STR_FX, (bounds.left + bounds.right) / 2, (bounds.top + bounds.bottom + textHeight) / 2, pt);
            }

            if (bounds.width() >= minWidthForArrow) {
                arrowLeft.draw(canvas);
                arrowRight.draw(canvas);
            }
        }

        @Override public void setAlpha(int alpha) {
            pt.setAlpha(alpha);
        }

        @Override public void setColorFilter(ColorFilter cf) {
            pt.setColorFilter(cf);
        }

        @Override public int getOpacity() {
            return 0;
        }

        @Override public void invalidateSelf() {
            FxProgressBar.this.invalidate();
        }

        @Override public void setBounds(int left, int top, int right, int bottom) {
            super.setBounds(left, top, right, bottom);

            int cY = (bottom + top)>>1;
            // Arrow height is the handle height minus twice the bar's horizontal padding, and the
            // width keeps the drawable's intrinsic aspect ratio: with a 24x24 arrow and aHeight
            // 40, aWidth is 40.
            int aHeight = (bottom - top- getPaddingLeft() * 2);
            int aWidth = arrowLeft.getIntrinsicWidth() * aHeight / arrowLeft.getIntrinsicHeight();

            arrowLeft.setBounds(left,
                    cY - (aHeight>>1), left + aWidth,
                    cY + (aHeight>>1));
            int leftArrowWidth = aWidth;

            aHeight = (bottom - top- getPaddingRight() * 2);
            aWidth = arrowRight.getIntrinsicWidth() * aHeight / arrowRight.getIntrinsicHeight();

            arrowRight.setBounds(right - aWidth,
                    cY - (aHeight>>1),
                    right,
                    cY + (aHeight>>1));

            // The arrows need room for both of them, and the text also needs its measured width
            // between them.
            minWidthForArrow = leftArrowWidth + aWidth;
            minWidthForText = (int) (minWidthForArrow + textWidth);
        }
    }

    private class DragListener implements GestureDetector.OnGestureListener{
        @Override public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override public void onShowPress(MotionEvent e) { }

        @Override public boolean onSingleTapUp(MotionEvent e) { return false; }

        @Override public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                                          float distanceY) {
            // distanceX is the previous x minus the current x, so it is negated: on a 1000 px view
            // with a 10,000,000 duration, dragging 50 px right shifts the handle by +500,000.
            long ratedDx = (long) (-getDurationUs() * distanceX / getWidth());
            ratedDx = mCurrentHandlePositionUs + ratedDx;
            // Clamps the start so the whole handle stays within 0 and the duration.
            ratedDx = Math.max(Math.min(getDurationUs() - mHandleDurationUs, ratedDx), 0);
            if (ratedDx != mCurrentHandlePositionUs) {
                // The pointer moves by the same delta, keeping its place relative to the handle.
                mCurrentPointerPositionUs = mCurrentPointerPositionUs + (ratedDx - mCurrentHandlePositionUs);
                mCurrentHandlePositionUs = ratedDx;

                // Passes the handle start as a fraction of its movable range, from 0 at the left
                // end to 1 at the right.
                offsetThumbnails((float) mCurrentHandlePositionUs / (getDurationUs() - mHandleDurationUs));
                invalidate();

                if(mPointerListener != null) {
                    mPointerListener.onResult(mCurrentPointerPositionUs);
                }
            }

            return true;
        }

        @Override public void onLongPress(MotionEvent e) { }

        @Override public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                float velocityY) {
            return false;
        }
    }
}
