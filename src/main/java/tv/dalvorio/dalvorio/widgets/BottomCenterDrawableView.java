/*
 * Scales the drawable uniformly to fit the size given by the measure specs, centers it
 * horizontally and aligns it to the bottom edge. Bounds are recomputed on every measure and on
 * every setDrawable.
 */
package tv.dalvorio.dalvorio.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

public class BottomCenterDrawableView extends DrawableView {

    public BottomCenterDrawableView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setDrawable(Drawable d) {
        super.setDrawable(d);
        adjustDrawable();
    }

    private int mWidth, mHeight;

    private void adjustDrawable() {
        Drawable d = getDrawable();
        // A zero size means the view has not been measured yet; a drawable set before the first
        // measure gets its bounds from the later onMeasure.
        if (d != null && mWidth != 0 && mHeight != 0) {
            // E.g. a 100x300 view and a 50x50 drawable give a scale of 2, so the drawable is
            // 100x100 at left 0, top 200.
            float scale = Math.min((float) mWidth / d.getIntrinsicWidth(), (float) mHeight / d.getIntrinsicHeight());
            int nw = (int)(d.getIntrinsicWidth() * scale);
            int nh = (int)(d.getIntrinsicHeight() * scale);

            int left = (mWidth - nw) / 2;
            int top = mHeight - nh;

            d.setBounds(left, top, left + nw, top + nh);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The sizes come from the specs, not from the measured dimensions.
        mWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        mHeight = View.MeasureSpec.getSize(heightMeasureSpec);

        adjustDrawable();
    }
}
