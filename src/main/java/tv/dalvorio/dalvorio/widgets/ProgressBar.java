/*
 * Draws a horizontal bar: a background drawable filling the view and a foreground drawable inside
 * the padding whose width follows progress. setProgress clamps the value, scales it to a finer
 * internal range and either jumps there or starts a linear Scroller toward it; computeScroll
 * copies the scroller's position into mProgress each frame, and onDraw turns that into a width.
 */
package tv.dalvorio.dalvorio.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import tv.dalvorio.dalvorio.R;

public class ProgressBar extends View {

    public static final int MAX_PROGRESS = 100;
    public static final int MIN_PROGRESS = 0;
    /**
     * Internal progress runs 0 to 1000, giving the scroller finer steps than whole percent.
     */
    public static final int PROGRESS_MULTIPLIER = 10;

    private Drawable mDwBackground;
    private Drawable mDwForeground;
    private int mWidth;
    private int mHeight;
    private int mProgress;
    private int mMinForegroundWidth;

    /**
     * The first value is applied without animation, so the bar does not animate up from zero on
     * its first update.
     */
    private boolean mFirstProgress = true;

    private Scroller mScroller;

    /**
     * 封装的一个精细版进度条，不是光简单的visibility GONE
     * @param context
     * @param attrs
     */
    public ProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context, new Interpolator() {
            @Override
            public float getInterpolation(float input) {
                return input;
            }
        });
        TypedArray ta = context.obtainStyledAttributes(attrs,
                R.styleable.ProgressBar);
        // Styleable indexes 0, 1 and 2 are read as foreground, background and minimum foreground
        // width.
        mDwForeground = ta.getDrawable(0);
        mDwBackground = ta.getDrawable(1);
        mMinForegroundWidth = ta.getDimensionPixelSize(2, 0);
        ta.recycle();
        setWillNotDraw(false);
    }

    public void setProgress(int progress, boolean skipAnim) {
        progress = Math.max(Math.min(MAX_PROGRESS, progress), MIN_PROGRESS);
        progress = progress * PROGRESS_MULTIPLIER;

        if(skipAnim || mFirstProgress) {
            mFirstProgress = false;
            mScroller.abortAnimation();
            mProgress = progress;
            invalidate();
        } else {
            /** 这里不能使用复杂的ease型（in,out 之类），因为这个只根据当前进度作为model，
             * 每次setProgress的时候当前值都有可能是中间值，计算mDuration的时候可能得到很短的值*/
            if (progress > mProgress
                    && (mScroller.isFinished() || progress != mScroller.getFinalX())) {
                mScroller.abortAnimation();
                int distance = progress - mProgress;
                float cof = 1.5f; // 这里为了展现minforeground的高度多给一定的动画时间
                // Duration is distance times 1.5 ms, or times 0.5 beyond 500 internal units: 20 to
                // 30 percent gives 150 ms, while 0 to 80 percent gives 400 ms.
                if(distance > 500) {
                    // 防止100%过长的时间
                    cof = 0.5f;
                }
                mScroller.startScroll(mProgress, 0, distance,
                        0, (int) (distance * cof));
            } else if (progress < mProgress) {
                mScroller.abortAnimation();
                mProgress = progress;
            }
            invalidate();
        }
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        if (mScroller.computeScrollOffset()) {
            mProgress = mScroller.getCurrX();
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mDwBackground.setBounds(0, 0, mWidth, mHeight);
        mDwBackground.draw(canvas);
        // Multiplying before dividing keeps integer precision: a 480 px inner width at 250 gives
        // 480 * 250 / 100 / 10 = 120 px.
        int foregroundWidth = (mWidth - getPaddingLeft() - getPaddingRight())
                * (mProgress + MIN_PROGRESS) / MAX_PROGRESS / PROGRESS_MULTIPLIER;
        foregroundWidth = Math.max(mMinForegroundWidth, foregroundWidth);
        mDwForeground.setBounds(getPaddingLeft(), getPaddingTop(),
                getPaddingLeft() + foregroundWidth, mHeight
                        - getPaddingBottom());
        mDwForeground.draw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        mWidth = MeasureSpec.getSize(widthMeasureSpec);
        mHeight = MeasureSpec.getSize(heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
