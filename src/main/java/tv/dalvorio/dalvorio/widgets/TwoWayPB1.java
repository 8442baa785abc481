/*
 * Draws a slider with a filled white circle between a left line and a right line in different
 * colors, with progress held from 0 to 1000. Touching or moving sets the progress from the
 * finger's x. minimize and maximize animate to 0 or 1000 through a SingularTransition that feeds
 * onResult. Every change, whether from touch or animation, goes to the listener as a percentage.
 */
package tv.dalvorio.dalvorio.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import tv.dalvorio.dalvorio.utils.ResultListener;
import tv.dalvorio.dalvorio.utils.SingularTransition;

public class TwoWayPB1 extends View implements ResultListener<Integer> {
    private static final int TOTAL_PROGRESS = 1000;
    private final int MAX_PROGRESS = 1000;
    private final int MIN_PROGRESS = 0;
    private int mCurrentProgress = 500;
    private Paint mPt = new Paint();
    private int mWidth, mHeight;
    private int mColorLeft = 0xffe0051c, mColorRight = 0xff959595;
    private static final float MARGIN_ANGLE = 25;

    public TwoWayPB1(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        setDrawingCacheEnabled(false);
    }

    /**
     * Receives progress scaled to 0 to 100.
     */
    private ResultListener<Integer> mListener;

    public void setProgressListener(ResultListener<Integer> l) {
        mListener = l;
    }

    private void notifyListener() {
        if (mListener != null) {
            // Integer division reports a percentage: progress 505 becomes 50, and anything below
            // 10 becomes 0.
            mListener.onResult(mCurrentProgress / 10);
        }
    }

    @Override
    public void onResult(Integer result) {
        // Animation values are forwarded to the listener too, so it follows the knob during
        // minimize and maximize.
        mCurrentProgress = result;
        notifyListener();
        invalidate();
    }

    public void minimize() {
        if (mCurrentSingularTransition != null) {
            mCurrentSingularTransition.cancel();
        }

        // Cancels any running transition first, so only one drives the progress.
        mCurrentSingularTransition = new SingularTransition(mCurrentProgress,
                0, 250, new AccelerateDecelerateInterpolator(), this).start();
    }

    public void maximize() {
        if (mCurrentSingularTransition != null) {
            mCurrentSingularTransition.cancel();
        }
        mCurrentSingularTransition = new SingularTransition(mCurrentProgress,
                1000, 250, new AccelerateDecelerateInterpolator(), this)
                .start();
    }

    private SingularTransition mCurrentSingularTransition;

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // A touch stops any animation so the finger's value is not overwritten.
        if (mCurrentSingularTransition != null) {
            mCurrentSingularTransition.cancel();
            mCurrentSingularTransition = null;
        }

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_MOVE:
            // x maps over the knob's track, which runs from mHeight / 2 to mWidth - mHeight / 2,
            // so the knob is drawn under the finger.
            mCurrentProgress = (int) (1000 * (event.getX() - mHeight / 2f) / (mWidth - mHeight));
            // Example: width 500, height 100 and a touch at x 250 give 1000 * 200 / 400 = 500.
            // Touches beyond the track clamp to 0 or 1000.
            mCurrentProgress = Math
                    .max(Math.min(mCurrentProgress, 1000), 0);
            notifyListener();
            // fall through to redraw
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            invalidate();
            break;
        }
        // Always consumes events, so moves keep arriving after down.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        mPt.setStyle(Paint.Style.FILL);
        mPt.setAntiAlias(true);

        float centerY = mHeight / 2f;
        // Left padding gives the line width, and top padding gives the gap between the lines and
        // the knob.
        float strokeWidth = this.getPaddingLeft();
        float margin = this.getPaddingTop();
        float radius = (mHeight - strokeWidth - 2 * margin) / 2f;
        // An integer product and then division place the knob center between half the height and
        // the width minus half the height, matching the touch mapping.
        float pointer = mCurrentProgress * (mWidth - mHeight) / 1000
                + mHeight / 2f;

        setLayerType(View.LAYER_TYPE_SOFTWARE, mPt);
        mPt.setStrokeWidth(strokeWidth);
        mPt.setColor(mColorLeft);
        canvas.drawLine(0, centerY, pointer - radius - strokeWidth / 2f
                - margin, centerY, mPt);

        mPt.setColor(0xffffffff);
        canvas.drawCircle(pointer, centerY, radius, mPt);

        mPt.setColor(mColorRight);
        canvas.drawLine(pointer + radius + strokeWidth / 2f + margin, centerY,
                mWidth, centerY, mPt);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Stored for both the touch mapping and onDraw.
        mWidth = MeasureSpec.getSize(widthMeasureSpec);
        mHeight = MeasureSpec.getSize(heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
