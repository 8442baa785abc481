/*
 * Draws a circular progress indicator: a translucent disc, a ring arc growing clockwise from the
 * top, and the value as text in the middle. setProgress either applies a value at once or hands
 * the range to a SingularTransition, whose listener feeds each reported value into
 * setProgressInternal. setProgressInternal stores the value, formats the label and measures its
 * bounds, so onDraw only reads cached sizes. onMeasure builds the arc rectangle from the view
 * size, so drawing needs a measure pass first.
 */
package tv.dalvorio.dalvorio.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import tv.dalvorio.dalvorio.R;
import tv.dalvorio.dalvorio.utils.ResultListener;
import tv.dalvorio.dalvorio.utils.SingularTransition;

public class MergeProgress extends View {

    private int mCurrentProgress;
    private String mCurrentProgressStr;
    private int mWidth;
    private int mHeight;
    private int mRingWidth;
    private float mTextSize;
    private int mColorRing;
    private int mColorText;
    private Paint mPt;
    private RectF mArcRect;
    private float mTextHeight;
    private float mTextWidth;
    /**
     * Kept so a later setProgress can cancel a transition still in flight before applying a new
     * value.
     */
    private SingularTransition mCurrentSingularTransition;

    public MergeProgress(Context context, AttributeSet attrs) {
        super(context, attrs);

        Resources res = context.getResources();
        mRingWidth = res.getDimensionPixelSize(R.dimen.merge_progress_ring_width);
        mTextSize = res.getDimension(R.dimen.merge_progress_text);
        mColorRing = res.getColor(R.color.merge_progress_ring);
        mColorText = res.getColor(R.color.merge_progress_text);
        mPt = new Paint();
        mPt.setAntiAlias(true);
        setWillNotDraw(false);

        setProgressInternal(0);
    }

    public void setProgress(int progress) {
        if(progress != mCurrentProgress) {
            if(mCurrentSingularTransition != null) {
                // 中断正在进行
                mCurrentSingularTransition.cancel();
            }
            // Only upward jumps of more than 2 go through the transition; a step of 1 or 2, or any
            // decrease, is applied at once. For example 10 to 40 transitions, while 10 to 12 or 40
            // to 5 jumps.
            if(progress - mCurrentProgress > 2)
            mCurrentSingularTransition = new SingularTransition(mCurrentProgress,progress, new ResultListener<Integer>() {
                @Override
                public void onResult(Integer result) {
                    setProgressInternal(result);
                }
            }).start();
            else
                setProgressInternal(progress);
        }
    }

    private void setProgressInternal(int progress) {
        mCurrentProgress = Math.max(0, progress);
        // Zero-padded to two digits, so 5 shows as "05" while 100 keeps three digits.
        mCurrentProgressStr = String.format("%02d", progress);

        Rect r = new Rect();
        mPt.setTextSize(mTextSize);
        mPt.getTextBounds(mCurrentProgressStr, 0, mCurrentProgressStr.length(), r);
        mTextHeight = r.height();
        mTextWidth = r.width();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        mPt.setStyle(Paint.Style.FILL);
        mPt.setColor(0x44000000);
        canvas.drawCircle(mWidth / 2, mHeight / 2, Math.min(mWidth, mHeight) / 2, mPt);

        final float centerX = mWidth / 2.0f;
        final float centerY = mHeight / 2.0f;
        // Progress is read as 0 to 100 and mapped to degrees: 25 gives a 90 degree sweep.
        final float percent = mCurrentProgress * 360f / 100f;

        mPt.setStyle(Paint.Style.STROKE);
        mPt.setStrokeWidth(mRingWidth);
        mPt.setColor(mColorRing);
        // Starting at -90 puts the arc's start at twelve o'clock, and a positive sweep runs
        // clockwise.
        canvas.drawArc(mArcRect, -90, percent, false, mPt);

        mPt.setStyle(Paint.Style.FILL);
        mPt.setTextSize(mTextSize);
        mPt.setColor(mColorText);
        // The baseline sits half the text height below center, which centers the measured glyph
        // bounds vertically.
        canvas.drawText(mCurrentProgressStr, centerX - mTextWidth / 2, centerY + mTextHeight / 2, mPt);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        mWidth = MeasureSpec.getSize(widthMeasureSpec);
        mHeight = MeasureSpec.getSize(heightMeasureSpec);

        // mRingWidth * 3 / 2 uses integer division: a 5 px ring gives 7, so a 200 by 200 view gets
        // radius 93, keeping the stroke inside the disc.
        float radius = Math.min(mWidth, mHeight) / 2.0f - mRingWidth * 3 / 2;
        float centerX = mWidth / 2.0f;
        float centerY = mHeight / 2.0f;
        mArcRect = new RectF(centerX - radius, centerY - radius,
                centerX + radius, centerY + radius);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
