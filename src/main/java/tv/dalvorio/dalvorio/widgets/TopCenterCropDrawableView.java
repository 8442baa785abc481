/*
 * Scales the drawable to cover the whole view while keeping its aspect ratio, centering it
 * horizontally and pinning it to the top. Any extra height is cut off at the bottom, and any extra
 * width is split between the sides. Bounds are recomputed when the drawable changes and on each
 * measure, but only once both sizes are nonzero.
 */
package tv.dalvorio.dalvorio.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

public class TopCenterCropDrawableView extends DrawableView {

    private int mWidth;
    private int mHeight;

    public TopCenterCropDrawableView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setDrawable(Drawable d) {
        super.setDrawable(d);
        adjustDrawable();
    }
    
    private void adjustDrawable() {
        Drawable d = getDrawable();
        if (d != null && mWidth != 0 && mHeight != 0) {
            float hScale = mWidth / (float) d.getIntrinsicWidth();
            float vScale = mHeight / (float) d.getIntrinsicHeight();
            // Taking the larger scale covers both sides. A 100x100 drawable in a 100x200 view
            // scales by 2 to 200x200, with left -50 and right 150.
            float scale = Math.max(hScale, vScale);
            int sWidth = (int) (d.getIntrinsicWidth() * scale);
            int sHeight = (int) (d.getIntrinsicHeight() * scale);
            int left = (mWidth - sWidth) / 2, right = left + sWidth;
            int top = 0, bottom = top + sHeight;
            d.setBounds(left, top, right, bottom);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        mWidth = MeasureSpec.getSize(widthMeasureSpec);
        mHeight = MeasureSpec.getSize(heightMeasureSpec);
        adjustDrawable();
    }
}
