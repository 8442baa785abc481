/*
 * Shows a bitmap stretched to the view's size and reveals or hides it vertically by clipping at a
 * moving bottom edge. A Scroller's x value serves as that edge: setBitmap and onMeasure run it
 * toward the full height, collapse runs it back to zero with acceleration, and computeScroll
 * copies the current value into mDrawBottom each frame. When a collapse reaches zero, an
 * OnPlainIVCollapsedEvent is posted through BaseApplication.
 */
package tv.dalvorio.dalvorio.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.Scroller;

import tv.dalvorio.dalvorio.application.BaseApplication;

/**
 * 没有属性的图片，只是简单的垂直放缩
 */
public class PlainIV extends View {

    private Bitmap bm;
    private int mWidth;
    private int mHeight;
    private int mBmWidth;
    private int mBmHeight;
    private boolean mCollapsing = false;
    private Scroller mScroller;

    private static final int ANIM_DURATION = 1000;

    public static final int SCALE_FACTOR = 16;

    private Paint mPt = new Paint();
    /**
     * Current visible height in view pixels; the clip in onDraw ends here.
     */
    private int mDrawBottom;

    public PlainIV(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBitmap(Bitmap bm) {
        mCollapsing = false;
        this.bm = bm;
        mBmWidth = bm.getWidth();
        mBmHeight = bm.getHeight();
        mScroller = new Scroller(getContext());
        // Before the first measure the height is 0, so the expansion is left to onMeasure, which
        // starts it from the current bottom.
        if(mHeight > 0) {
            mScroller.startScroll(0, 0, mHeight, 0, ANIM_DURATION);
            mDrawBottom = 0;
            invalidate();
        }
    }

    public void collapse() {
        mCollapsing = true;
        mScroller = new Scroller(getContext(), new AccelerateInterpolator());
        // Runs from the current edge to 0, so a collapse started mid-expansion shrinks from where
        // it is.
        mScroller.startScroll(mDrawBottom, 0, -mDrawBottom, 0, ANIM_DURATION);
        invalidate();
        logCol = true;
    }

    boolean logCol = false;

    @Override
    public void computeScroll() {
        super.computeScroll();
        if(mScroller.computeScrollOffset()) {
            mDrawBottom = mScroller.getCurrX();
            Log.e("setBitmap", "computeScroll bottom = " + mDrawBottom);
            // mCollapsing is cleared before posting so the event fires once per collapse.
            if(mCollapsing && mDrawBottom == 0) {
                mCollapsing = false;
                BaseApplication.postEventOnMainThread(new OnPlainIVCollapsedEvent());
            }
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(bm != null) {
            canvas.save();
            // The clip is set before scaling, so mDrawBottom is measured in view pixels, not
            // bitmap pixels.
            canvas.clipRect(0, 0, mWidth, mDrawBottom);
            canvas.scale(mWidth * 1f / mBmWidth, mHeight * 1f / mBmHeight);
            canvas.drawBitmap(bm, 0, 0, mPt);
            canvas.restore();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        mWidth = MeasureSpec.getSize(widthMeasureSpec);
        mHeight = MeasureSpec.getSize(heightMeasureSpec);
        mScroller = new Scroller(getContext());
        Log.e("setBitmap", "onMeasure height = " + mHeight + " bottom = " + mDrawBottom);
        // Every measure pass restarts expansion toward the new height and cancels any collapse in
        // progress.
        mScroller.startScroll(mDrawBottom, 0, mHeight - mDrawBottom, 0, ANIM_DURATION);
        mCollapsing = false;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public static class OnPlainIVCollapsedEvent {}

}
