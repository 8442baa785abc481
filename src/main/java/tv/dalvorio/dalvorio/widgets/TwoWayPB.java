/*
 * Draws a horizontal slider whose knob is two white arcs on a circle between a left line and a
 * right line, with its position held as a progress value from 0 to 1000. Dragging sideways moves
 * the knob through a GestureDetector scroll callback. minimize and maximize instead start a
 * SingularTransition toward 0 or 1000, which reports values back through onResult. Any touch
 * cancels a running transition, so the finger takes over from the animation. The arcs shrink and
 * grow with progress, and they glow while a finger is down.
 */
package tv.dalvorio.dalvorio.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import tv.dalvorio.dalvorio.utils.ResultListener;
import tv.dalvorio.dalvorio.utils.SingularTransition;

public class TwoWayPB extends View implements ResultListener<Integer> {
    private static final int TOTAL_PROGRESS = 1000;
    private final int MAX_PROGRESS = 1000;
    private final int MIN_PROGRESS = 0;
    private int mCurrentProgress = 500;
    private Paint mPt = new Paint();
    private int mWidth, mHeight;
    private GestureDetector mDetector;
    private int mColorLeft = 0xff00acca, mColorRight = 0xff00acca;
    /**
     * Degrees trimmed from each arc, so an arc only appears once its progress share passes about
     * 122.
     */
    private static final float MARGIN_ANGLE = 25;
    /**
     * True from down until up or cancel; it turns on the glow in onDraw.
     */
    private boolean isInDrag;

    public TwoWayPB(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        mDetector = new GestureDetector(context, new DragListener());
        setDrawingCacheEnabled(false);
    }

    private class DragListener implements GestureDetector.OnGestureListener {
        /**
         * Fraction of a progress step left over from earlier scroll events.
         */
        private float mProgressRemainder;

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

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2,
                float distanceX, float distanceY) {
            // Dragging the full view width spans the whole range. On a 500 px view, moving 10 px
            // right adds 20. Fractional steps carry over to the next scroll.
            float delta = mProgressRemainder - distanceX * 1000f / mWidth;
            int step = (int) delta;
            mProgressRemainder = delta - step;
            mCurrentProgress += step;
            mCurrentProgress = Math.max(Math.min(mCurrentProgress, 1000), 0);
            invalidate();
            return true;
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

    public float getLeftPercentage() {
        return 0;
    }

    public float getRightPercentage() {
        return 0;

    }

    @Override
    public void onResult(Integer result) {
        // Values from the running transition land here and replace the progress directly.
        mCurrentProgress = result;
        invalidate();
    }

    public void minimize() {
        // Only one transition runs at a time: the previous one is stopped before a new one starts
        // from the current progress.
        if (mCurrentSingularTransition != null) {
            mCurrentSingularTransition.cancel();
        }

        mCurrentSingularTransition = new SingularTransition(mCurrentProgress,
                0, 1000, new AccelerateDecelerateInterpolator(), this).start();
    }

    public void maximize() {
        if (mCurrentSingularTransition != null) {
            mCurrentSingularTransition.cancel();
        }
        mCurrentSingularTransition = new SingularTransition(mCurrentProgress,
                1000, 1000, new AccelerateDecelerateInterpolator(), this)
                .start();
    }

    private SingularTransition mCurrentSingularTransition;

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Touching stops any animation so it does not overwrite the dragged value.
        if (mCurrentSingularTransition != null) {
            mCurrentSingularTransition.cancel();
            mCurrentSingularTransition = null;
        }

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
            isInDrag = true;
            invalidate();
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            isInDrag = false;
            invalidate();
            break;
        }

        mDetector.onTouchEvent(event);
        // Returning true keeps every later event of the gesture coming to this view, even though
        // the listener's onDown returns false.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        mPt.setStyle(Paint.Style.STROKE);
        mPt.setAntiAlias(true);

        float centerY = mHeight / 2f;
        // Padding sets the drawing sizes: left padding is the line width, and top padding is the
        // gap between the knob and the lines.
        float strokeWidth = this.getPaddingLeft();
        float margin = this.getPaddingTop();
        // With height 100, stroke 4 and margin 6, the radius is (100 - 4 - 12) / 2 = 42.
        float radius = (mHeight - strokeWidth - 2 * margin) / 2f;
        // Integer arithmetic: with width 500, height 100 and progress 500, the center is 500 * 400
        // / 1000 + 50 = 250. The knob's center therefore spans from half the height to the width
        // minus half the height.
        float pointer = mCurrentProgress * (mWidth - mHeight) / 1000
                + mHeight / 2f;

        RectF r = new RectF(pointer - radius, centerY - radius, pointer
                + radius, centerY + radius);

        float sweepAngleLeft = getSweepAngle(mCurrentProgress);
        float sweepAngleRight = getSweepAngle(1000 - mCurrentProgress);
        // The left arc is centered on 180 degrees and the right arc on 0 degrees, so they open
        // toward the left and right lines.
        float startAngleLeft = 180 - sweepAngleLeft / 2;
        float startAngleRight = -sweepAngleRight / 2;

        // A software layer is used so the shadow layer on the arcs is drawn.
        setLayerType(View.LAYER_TYPE_SOFTWARE, mPt);
        mPt.setStrokeWidth(strokeWidth);
        mPt.setColor(mColorLeft);
        // The line stops half a stroke width plus the margin before the knob's edge.
        canvas.drawLine(0, centerY, pointer - radius - strokeWidth / 2f
                - margin, centerY, mPt);

        if (isInDrag)
            mPt.setShadowLayer(margin, 0, 0, 0xffffffff);
        mPt.setColor(0xffffffff);
        canvas.drawArc(r, startAngleLeft, sweepAngleLeft, false, mPt);
        mPt.setColor(0xffffffff);
        if (isInDrag)
            mPt.setShadowLayer(margin, 0, 0, 0xffffffff);
        canvas.drawArc(r, startAngleRight, sweepAngleRight, false, mPt);

        // Clearing before the right line keeps the glow on the arcs only; the left line was drawn
        // before the glow was set.
        if (isInDrag)
            mPt.clearShadowLayer();
        mPt.setColor(mColorRight);
        canvas.drawLine(pointer + radius + strokeWidth / 2f + margin, centerY,
                mWidth, centerY, mPt);
    }

    /**
     * 410 degrees at full scale minus both margins gives 360 at 1000. At 500, each side gets 155
     * degrees, and negative values clamp to 0.
     */
    private static float getSweepAngle(int progress) {
        return Math.max(0, 410f * progress / TOTAL_PROGRESS - MARGIN_ANGLE * 2);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The size is taken straight from the specs and used by onScroll and onDraw.
        mWidth = MeasureSpec.getSize(widthMeasureSpec);
        mHeight = MeasureSpec.getSize(heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
