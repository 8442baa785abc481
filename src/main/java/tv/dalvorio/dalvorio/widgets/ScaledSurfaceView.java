/*
 * Forces a surface's height to a fixed multiple of its width, with the ratio taken as height over
 * width from a layout attribute or from setRatio. Without a positive ratio, measuring falls back
 * to standard SurfaceView behaviour.
 */
package tv.dalvorio.dalvorio.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.view.View;

import tv.dalvorio.dalvorio.R;

public class ScaledSurfaceView extends SurfaceView {
    private int mWidthOrigin;

    private int mHeightOrgin;

    private boolean isRatioEnabled = false;

    private float mRatio = 1f;

    /**
     * 设置surfaceview的宽高比，并锁定宽高比
     * @param context
     * @param attrs
     */
    public ScaledSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray ta = context.obtainStyledAttributes(attrs,
                R.styleable.ScaledSurfaceView);
        // A missing or non-positive value leaves the ratio lock off.
        float ratioConfig = ta.getFloat(0, -1f);
        if(ratioConfig > 0) {
            mRatio = ratioConfig;
            isRatioEnabled = true;
        }
        ta.recycle();
    }

    public void setRatio(float r) {
        mRatio = r;
        isRatioEnabled = true;
        requestLayout(); // 强制重新布局
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        mWidthOrigin = MeasureSpec.getSize(widthMeasureSpec);
        mHeightOrgin = MeasureSpec.getSize(heightMeasureSpec);
        if(isRatioEnabled) {
            float curRatio =  mHeightOrgin / (float)mWidthOrigin;
            // Exact float comparison; when the given size already matches, the parent's measure is
            // used.
            if(curRatio != mRatio) {
                // Width is kept and only height is derived: 1080 px at ratio 0.5625 gives 607.
                int newHeight = (int) (mWidthOrigin * mRatio);
                setMeasuredDimension(mWidthOrigin, newHeight);
                return;
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
