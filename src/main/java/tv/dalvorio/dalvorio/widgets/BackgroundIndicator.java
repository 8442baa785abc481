/*
 * A view that draws one drawable indicator and moves its bounds either to a chosen target view or
 * along with a ViewPager's scroll. highlightView animates the shared mIndicatorRect with a
 * TupleTransition and runs a callback when it arrives. onPageScrolled interpolates the same rect
 * between the views a provider returns for the current and next pages, then forwards to an
 * optional nested listener. Rects are kept in this view's coordinates by subtracting its global
 * visible origin from the target's.
 */
package tv.dalvorio.dalvorio.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import tv.dalvorio.dalvorio.R;
import tv.dalvorio.dalvorio.utils.Function;
import tv.dalvorio.dalvorio.utils.ResultListener;
import tv.dalvorio.dalvorio.utils.Transition;
import tv.dalvorio.dalvorio.utils.TupleTransition;

public class BackgroundIndicator extends View implements ViewPager.OnPageChangeListener {
    private Drawable mIndicator;
    private Function<Integer, View> mIndicatorViewProvider;
    private ViewPager.OnPageChangeListener mNestedListener;

    private Rect mIndicatorRect;
    private Runnable mEndRunnable;

    public BackgroundIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Index 0 is the first attribute of the BackgroundIndicator styleable; if no drawable is
        // set, mIndicator stays null and nothing is drawn.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.BackgroundIndicator);
        mIndicator = ta.getDrawable(0);
        ta.recycle();
    }

    public void highlightView(final View target, final Runnable r) {
        // Posting defers the measurement until queued work on the UI thread has run, so the global
        // rects reflect the current layout.
        post(new Runnable() {
            @Override
            public void run() {
                // Kept in a field, so a later call replaces it, and the earlier transition is
                // cancelled below; only the latest callback can run.
                mEndRunnable = r;

                final Rect targetRect = new Rect();
                target.getGlobalVisibleRect(targetRect);

                final Rect selfRect = new Rect();
                getGlobalVisibleRect(selfRect);

                targetRect.offset(-selfRect.left, -selfRect.top);

                if (mTransition != null) {
                    mTransition.cancel();
                }
                // With no earlier rect, the animation starts from a zero-size rect at the target's
                // center, so the indicator grows outward.
                if (mIndicatorRect == null) {
                    mIndicatorRect = new Rect(targetRect.centerX(),
                            targetRect.centerY(),
                            targetRect.centerX(),
                            targetRect.centerY());
                }

                // Values are passed as interleaved from/to pairs, so each result comes back as
                // left, top, right, bottom.
                mTransition = new TupleTransition(new int[]{
                        mIndicatorRect.left, targetRect.left,
                        mIndicatorRect.top, targetRect.top,
                        mIndicatorRect.right, targetRect.right,
                        mIndicatorRect.bottom, targetRect.bottom}, new ResultListener<int[]>() {
                    @Override
                    public void onResult(int[] result) {
                        mIndicatorRect.set(result[0], result[1], result[2], result[3]);

                        if (mIndicator != null) {
                            mIndicator.setBounds(mIndicatorRect);
                            invalidate();
                        }
                        // The callback runs only when the animated rect equals the target exactly,
                        // which happens on the frame where the interpolated fraction is 1.
                        if (result[0] == targetRect.left
                                && result[1] == targetRect.top
                                && result[2] == targetRect.right
                                && result[3] == targetRect.bottom) {
                            if (mEndRunnable != null)
                                mEndRunnable.run();
                        }
                    }
                }).start();

                invalidate();
            }
        });
    }

    /**
     * Chainable; the listener receives every pager callback this view receives.
     */
    public BackgroundIndicator setOnPageChangeListener(ViewPager.OnPageChangeListener l) {
        mNestedListener = l;
        return this;
    }

    public BackgroundIndicator setIndicatorViewProvider(Function<Integer, View> func) {
        mIndicatorViewProvider = func;
        return this;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (mIndicator != null) {
            mIndicator.draw(canvas);
        }
    }

    private int mLastPageScrollPosition = -1;
    private Rect mPagerStartRect;
    private Rect mPagerEndRect;
    /**
     * Holds the running highlightView animation so the next call can cancel it.
     */
    private Transition mTransition;

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Start and end rects are cached per page position and recomputed only when the position
        // changes or none are cached, so layout changes during a scroll within one page are not
        // picked up.
        if (position != mLastPageScrollPosition || mPagerStartRect == null || mPagerEndRect == null) {
            final Rect selfRect = new Rect();
            getGlobalVisibleRect(selfRect);

            Rect startRect = new Rect();
            // mIndicatorViewProvider must be set, and must return a view for the current position,
            // before the pager scrolls.
            mIndicatorViewProvider.apply(position).getGlobalVisibleRect(startRect);
            startRect.offset(-selfRect.left, -selfRect.top);

            View next = mIndicatorViewProvider.apply(position + 1);
            Rect endRect = new Rect();
            // A null next view, as past the last page, sets the end equal to the start, so the
            // indicator stays put.
            if (next == null) {
                endRect.set(startRect);
            }
            else {
                next.getGlobalVisibleRect(endRect);
                endRect.offset(-selfRect.left, -selfRect.top);
            }

            mPagerStartRect = startRect;
            mPagerEndRect = endRect;
        }
        mLastPageScrollPosition = position;

        if (mIndicatorRect == null) {
            mIndicatorRect = new Rect();
        }

        // Linear interpolation by positionOffset, with rounding; e.g. lefts of 0 and 200 at offset
        // 0.25 give 50.
        mIndicatorRect.set(
                Math.round(mPagerStartRect.left + (mPagerEndRect.left - mPagerStartRect.left) * positionOffset),
                Math.round(mPagerStartRect.top + (mPagerEndRect.top - mPagerStartRect.top) * positionOffset),
                Math.round(mPagerStartRect.right + (mPagerEndRect.right - mPagerStartRect.right) * positionOffset),
                Math.round(mPagerStartRect.bottom + (mPagerEndRect.bottom - mPagerStartRect.bottom) * positionOffset));

        if (mIndicator != null) {
            mIndicator.setBounds(mIndicatorRect);
        }

        invalidate();

        // The nested listener is called only after the indicator has been updated.
        if (mNestedListener != null) {
            mNestedListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        if (mNestedListener != null) {
            mNestedListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (mNestedListener != null) {
            mNestedListener.onPageScrollStateChanged(state);
        }
    }
}
