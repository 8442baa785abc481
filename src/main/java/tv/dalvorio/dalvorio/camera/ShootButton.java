/*
 * Draws a record button made of a ring and a filled rounded square, whose size, corner radius and
 * color follow a phase. next moves through the cycle CIRCLE, DISABLE, ENABLE and back to CIRCLE by
 * way of transitional phases. A Scroller runs a step from 0 to 1000 over 500 ms, and computeScroll
 * feeds each step to updateSize for interpolation. When the step reaches the end, the next static
 * phase is set and a one-shot listener fires. Sizes depend on the measured width and height, so
 * the square is zero until onMeasure has run.
 */
package tv.dalvorio.dalvorio.camera;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Scroller;

import tv.dalvorio.dalvorio.R;

public class ShootButton extends View {

    public interface OnAnimStopListener {
        public void onAnimStopped();
    }

    /**
     * Interpolation runs over steps 0 to 1000; reaching 1000 ends a transition.
     */
    private static final int MAX_STEP = 1000;
    private static final int MIN_STEP = 0;
    /**
     * The listener is cleared after it fires, so it covers only one transition and must be set
     * again for the next one.
     */
    public OnAnimStopListener mListener;

    public enum Phase {
        CIRCLE,
        CIRCLE_TO_DISABLE,
        DISABLE,
        DISABLE_TO_ENABLE,
        ENABLE,
        ENABLE_TO_CIRCLE
    }

    private Phase mCurrentPhase = Phase.CIRCLE;

    private Scroller mScroller;

    private final int mColorEnabled;
    private final int mColorDisabled;
    private final int mColorRing;

    private final int mRingWidth;
    private final int mGapWidth;
    private final int mSquareGapWidthEnabled;
    private final int mSquareGapWidthDisabled;
    private final float mSquareCornerReal;

    private final Paint mPt;
    private int mWidth;
    private int mHeight;
    private int mSquareWidth;
    private int mSquareHeight;
    private float mCornerRadius;
    /**
     * Progress of the current transition, from 0 up to 1000.
     */
    private int mCurrStep;

    public ShootButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        Resources res = context.getResources();
        mColorEnabled = res.getColor(R.color.camera_operation_panel_shoot_button_bg_enabled);
        mColorDisabled = res.getColor(R.color.camera_operation_panel_shoot_button_bg_disabled);
        mColorRing = res.getColor(R.color.camera_operation_panel_shoot_button_bg_ring);
        mRingWidth = res.getDimensionPixelSize(R.dimen.camera_operation_panel_shoot_button_ring_width);
        mGapWidth = res.getDimensionPixelSize(R.dimen.camera_operation_panel_shoot_button_gap_width);
        mSquareGapWidthEnabled = res.getDimensionPixelSize(R.dimen.camera_operation_panel_shoot_button_square_gap_enabled);
        mSquareGapWidthDisabled = res.getDimensionPixelSize(R.dimen.camera_operation_panel_shoot_button_square_gap_disabled);
        mSquareCornerReal = res.getDimension(R.dimen.camera_operation_panel_shoot_button_square_corner);
        // Lets onDraw run for this view even without a background.
        setWillNotDraw(false);
        mPt = new Paint();
        mPt.setAntiAlias(true);
        mScroller = new Scroller(context);
    }

    public void setOnAnimStopListener(OnAnimStopListener l) {
        mListener = l;
    }

    @Override
    public void computeScroll() {
        // computeScrollOffset stays true until the scroll's final position has been delivered, so
        // the step of 1000 is always seen and switches the phase to the static one.
        if (mScroller.computeScrollOffset()) {
            final int step = mScroller.getCurrX();
            if (step >= MAX_STEP) {
                setNextStaticPhase();
                setStep(0);
            } else {
                setStep(step);
            }
            invalidate();
        }
    }

    /**
     * Only transitional phases change here; a static phase stays as it is, but the listener still
     * fires.
     */
    private void setNextStaticPhase() {
        switch (mCurrentPhase) {
            case CIRCLE_TO_DISABLE:
                mCurrentPhase = Phase.DISABLE;
                break;
            case DISABLE_TO_ENABLE:
                mCurrentPhase = Phase.ENABLE;
                break;
            case ENABLE_TO_CIRCLE:
                mCurrentPhase = Phase.CIRCLE;
                break;
        }
        if (mListener != null) {
            mListener.onAnimStopped();
            mListener = null;
        }
    }

    /**
     * Returns to the circle at once, without animation or listener callback.
     */
    public void reset() {
        mCurrentPhase = Phase.CIRCLE;
        setStep(0);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final float centerX = (float) mWidth / 2;
        final float centerY = (float) mHeight / 2;

        // draw the ring
        mPt.setColor(mColorRing);
        mPt.setStyle(Paint.Style.STROKE);
        mPt.setStrokeWidth(mRingWidth);
        // The ring radius is half the smaller side minus the ring width, and the stroke is
        // centered on it: for 200x200 with ring 10 the radius is 90 and the stroke covers 85 to
        // 95.
        canvas.drawCircle(centerX, centerY,
                (float) Math.min(mWidth, mHeight) / 2 - (float) mRingWidth,
                mPt);

        // draw the button
        final float left = centerX - (float) mSquareWidth / 2;
        // The square is centered, and a corner radius of half its side makes it a circle.
        final float top = centerY - (float) mSquareHeight / 2;
        mPt.setColor(getCurrentColor());
        mPt.setStyle(Paint.Style.FILL);
        canvas.drawRoundRect(new RectF(left,
                        top,
                        left + (float) mSquareWidth,
                        top + (float) mSquareHeight),
                mCornerRadius,
                mCornerRadius,
                mPt);
    }

    /**
     * The color is not interpolated. It turns disabled when CIRCLE_TO_DISABLE starts and turns
     * enabled when DISABLE_TO_ENABLE starts.
     */
    private int getCurrentColor() {
        switch (mCurrentPhase) {
            case CIRCLE:
            case DISABLE_TO_ENABLE:
            case ENABLE:
            case ENABLE_TO_CIRCLE:
                return mColorEnabled;
            case DISABLE:
            case CIRCLE_TO_DISABLE:
            default:
                return mColorDisabled;
        }
    }

    /**
     * Returns false and changes nothing while an animation is running. From a transitional phase
     * it changes nothing but still returns true. With immediate, it jumps straight to the next
     * static phase and fires the listener.
     */
    public boolean next(boolean immediate) {
        boolean result = mScroller.isFinished();
        if (result) {
            boolean error = false;
            switch (mCurrentPhase) {
                case CIRCLE:
                    mCurrentPhase = Phase.CIRCLE_TO_DISABLE;
                    break;
                case ENABLE:
                    mCurrentPhase = Phase.ENABLE_TO_CIRCLE;
                    break;
                case DISABLE:
                    mCurrentPhase = Phase.DISABLE_TO_ENABLE;
                    break;
                default:
                    error = true;
            }
            if (!error) {
                if (immediate) {
                    setNextStaticPhase();
                    setStep(0);
                } else {
                    // Scrolls x from 0 by 1000 over 500 ms; computeScroll reads it as the step.
                    mScroller.startScroll(0, 0, MAX_STEP - MIN_STEP, 0, 500);
                }
                invalidate();
            }
        }
        return result;
    }

    public Phase getCurrentPhase() {
        return mCurrentPhase;
    }

    private void setStep(int step) {
        mCurrStep = step;
        updateSize();
    }

    private void updateSize() {
        // Unmeasured views have zero size, so the square is left untouched until onMeasure
        // supplies dimensions.
        int diameter = Math.min(mWidth, mHeight);
        if (diameter <= 0) {
            return;
        }
        diameter -= mRingWidth;
        diameter -= mRingWidth;
        int newSize = 0;
        float newCornerSize = 0.0f;
        int diff1;
        int diff2;
        float diffCorner1;
        float diffCorner2;
        switch (mCurrentPhase) {
            case CIRCLE:
                // For example, a 200 view with ring 10 leaves 180; with gap 10 the circle side is
                // 160 and its corner is 80.
                newSize = diameter - mGapWidth - mGapWidth;
                newCornerSize = (float) newSize / 2;
                break;
            case CIRCLE_TO_DISABLE:
                diff1 = diameter - mGapWidth - mGapWidth;
                diff2 = diameter - mSquareGapWidthDisabled - mSquareGapWidthDisabled;
                diffCorner1 = (float) diff1 / 2;
                diffCorner2 = mSquareCornerReal;
                // Linear integer interpolation, size = diff1 + (diff2-diff1)*step/1000, since
                // MIN_STEP is 0; for example from 160 to 100 at step 500 gives 130.
                newSize = (diff2 - diff1) * (mCurrStep + MIN_STEP) / (MAX_STEP - MIN_STEP) + diff1;
                // The corner shrinks from half the circle's side to the fixed square corner along
                // the same progress.
                newCornerSize = (diffCorner2 - diffCorner1) * (mCurrStep + MIN_STEP) / (MAX_STEP - MIN_STEP) + diffCorner1;
                break;
            case ENABLE:
                newSize = diameter - mSquareGapWidthEnabled - mSquareGapWidthEnabled;
                newCornerSize = mSquareCornerReal;
                break;
            case ENABLE_TO_CIRCLE:
                diff1 = diameter - mSquareGapWidthEnabled - mSquareGapWidthEnabled;
                diff2 = diameter - mGapWidth - mGapWidth;
                diffCorner1 = mSquareCornerReal;
                diffCorner2 = (float) diff2 / 2;
                newSize = (diff2 - diff1) * (mCurrStep + MIN_STEP) / (MAX_STEP - MIN_STEP) + diff1;
                newCornerSize = (diffCorner2 - diffCorner1) * (mCurrStep + MIN_STEP) / (MAX_STEP - MIN_STEP) + diffCorner1;
                break;
            case DISABLE:
                newSize = diameter - mSquareGapWidthDisabled - mSquareGapWidthDisabled;
                newCornerSize = mSquareCornerReal;
                break;
            case DISABLE_TO_ENABLE:
                diff1 = diameter - mSquareGapWidthDisabled - mSquareGapWidthDisabled;
                diff2 = diameter - mSquareGapWidthEnabled - mSquareGapWidthEnabled;
                // Between the disabled and enabled squares only the size changes; the corner stays
                // at the fixed square radius.
                newSize = (diff2 - diff1) * (mCurrStep + MIN_STEP) / (MAX_STEP - MIN_STEP) + diff1;
                newCornerSize = mSquareCornerReal;
                break;
        }
        // Width and height are always equal, so the shape is a square or circle.
        mSquareHeight = mSquareWidth = newSize;
        mCornerRadius = newCornerSize;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Spec sizes are taken regardless of measure mode, then the square is resized before the
        // default measurement is recorded.
        mWidth = MeasureSpec.getSize(widthMeasureSpec);
        mHeight = MeasureSpec.getSize(heightMeasureSpec);
        updateSize();
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
