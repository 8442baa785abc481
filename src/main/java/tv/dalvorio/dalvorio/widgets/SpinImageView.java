/*
 * An ImageView that rotates its image about the canvas center. A Scroller's x value is read as the
 * angle in degrees on each computeScroll, across the one-second accelerate-decelerate spin that
 * doSpin starts.
 */
package tv.dalvorio.dalvorio.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.Scroller;

public class SpinImageView extends ImageView {

    private Scroller mScroller;
    private int mDegree;

    public SpinImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context, new AccelerateDecelerateInterpolator());
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        if (mScroller.computeScrollOffset()) {
            mDegree = mScroller.getCurrX();
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.rotate(mDegree, canvas.getWidth() / 2, canvas.getHeight() / 2);
        super.onDraw(canvas);
        canvas.restore();
    }

    public void doSpin() {
        mDegree %= 360;
        // The spin always ends on a multiple of 360. From 0 it turns 360; otherwise it turns up to
        // 720, so from 90 it turns 630.
        int rotateDeg = mDegree != 0 ? (720 - mDegree) : 360;
        mScroller.abortAnimation();
        mScroller.startScroll(mDegree, 0, rotateDeg, 0, 1000);
        invalidate();
    }

}
