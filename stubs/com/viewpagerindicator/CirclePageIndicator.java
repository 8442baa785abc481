// Stands in for the viewpagerindicator library's CirclePageIndicator: one circle for each page of
// the pager given to setViewPager, the current page's circle filled. It follows the pager once it
// is the pager's OnPageChangeListener.
package com.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mRadius;
    private ViewPager mPager;
    private int mCurrent;

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRadius = 4 * getResources().getDisplayMetrics().density;
        mPaint.setColor(Color.WHITE);
        mPaint.setStrokeWidth(mRadius / 3);
    }

    public void setViewPager(ViewPager pager) {
        mPager = pager;
        mCurrent = pager.getCurrentItem();
        invalidate();
    }

    /**
     * A wrap_content height is the circles' row, not the parent's height.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize((int) (mRadius * 4), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int count = mPager.getAdapter().getCount();
        final float step = mRadius * 3;
        final float x0 = (getWidth() - step * (count - 1)) / 2;
        for (int i = 0; i < count; i++) {
            mPaint.setStyle(i == mCurrent ? Paint.Style.FILL : Paint.Style.STROKE);
            canvas.drawCircle(x0 + step * i, getHeight() / 2f, mRadius, mPaint);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        mCurrent = position;
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
