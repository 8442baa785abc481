/*
 * Draws a filled rounded square, centered in the view, that morphs between a circle filling the
 * padded area and a smaller square with a fixed corner radius. setSelected starts a transition
 * that moves a step from its current value toward 1000 when selected or 0 when not. Each reported
 * step is stored, and updateSize interpolates the size and corner radius from it, then
 * invalidates. onMeasure records the spec sizes and recomputes, so the shape also follows resizes.
 */
package tv.dalvorio.dalvorio.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import tv.dalvorio.dalvorio.R;
import tv.dalvorio.dalvorio.utils.ResultListener;
import tv.dalvorio.dalvorio.utils.SingularTransition;

public class ShootButtonClick extends View {

    private static final int MIN_STEP = 0;
    private static final int MAX_STEP = 1000;


    private final int mColorEnabled;
    private final float mSquareCornerReal;

    private final Paint mPt;

    private SingularTransition mSingularTransition;
    /**
     * Animation progress, from 0 (circle) to 1000 (small square).
     */
    private int mCurrStep;

    private int mWidth;
    private int mHeight;

    private int mSquareWidth;
    private int mSquareHeight;
    private float mCornerRadius;


    public ShootButtonClick(Context context, AttributeSet attrs) {
        super(context, attrs);
        Resources res = context.getResources();
        mColorEnabled = res.getColor(R.color.camera_operation_panel_shoot_button_bg_enabled);
        mSquareCornerReal = res.getDimension(R.dimen.camera_operation_panel_shoot_button_square_corner);
        
        setWillNotDraw(false);
        mPt = new Paint();
        mPt.setAntiAlias(true);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        if (mSingularTransition != null) {
            mSingularTransition.cancel();
        }
        // Starting from mCurrStep means a reversal mid-animation continues from the current shape
        // instead of jumping to an end.
        mSingularTransition = new SingularTransition(mCurrStep, selected ? MAX_STEP : MIN_STEP, new ResultListener<Integer>() {
            @Override
            public void onResult(Integer result) {
                mCurrStep = result;
                updateSize();
            }
        }).start();
    }

    protected void updateSize() {
        // The largest square that fits inside the padding. When this is zero or below, the
        // previous size and radius are kept.
        int maxSize = Math.min(mWidth - getPaddingLeft() - getPaddingRight(),
                mHeight - getPaddingTop() - getPaddingBottom());
        if (maxSize > 0) {
            int baseSquareSize = maxSize;
            int targetSquareSize = (int) (0.6 * maxSize);

            // A radius of half the side makes the unselected shape a circle.
            float baseCorner = baseSquareSize / 2.0f;
            float targetCorner = mSquareCornerReal;

            // Linear interpolation, multiplying before the integer division. With maxSize 100 and
            // step 500, (60 - 100) * 500 / 1000 + 100 gives 80.
            int currSquareSize = (targetSquareSize - baseSquareSize) * (mCurrStep + MIN_STEP) / MAX_STEP + baseSquareSize;
            float currCorner = (targetCorner - baseCorner) * (mCurrStep + MIN_STEP) / (MAX_STEP + 0.0f) + baseCorner;

            mSquareHeight = mSquareWidth = currSquareSize;
            mCornerRadius = currCorner;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float cx = mWidth / 2.0f;
        float cy = mHeight / 2.0f;
        float sl = cx - mSquareWidth / 2.0f;
        float st = cy - mSquareHeight / 2.0f;

        mPt.setColor(mColorEnabled);
        mPt.setStyle(Paint.Style.FILL);
        canvas.drawRoundRect(new RectF(sl, st, sl + mSquareWidth, st + mSquareHeight), mCornerRadius, mCornerRadius, mPt);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The spec sizes are used whatever the mode, and they are set before updateSize reads
        // them.
        mWidth = MeasureSpec.getSize(widthMeasureSpec);
        mHeight = MeasureSpec.getSize(heightMeasureSpec);

        updateSize();

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
