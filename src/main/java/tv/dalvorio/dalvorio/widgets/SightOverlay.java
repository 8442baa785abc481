/*
 * Draws the current sight's drawable, bounded to the view's measured size. setSight replaces the
 * sight and redraws, and a null sight draws nothing.
 */
package tv.dalvorio.dalvorio.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import tv.dalvorio.dalvorio.avos.AVVisualFX;

public class SightOverlay extends View {

    private AVVisualFX.Sight mSight;
    private int mWidth;
    private int mHeight;

    public SightOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public void setSight(AVVisualFX.Sight s) {
        this.mSight = s;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mSight != null) {
            mSight.getBoundedDrawable(mWidth, mHeight).draw(canvas);
        }
    }

    @Override
    protected void onMeasure(int wms, int hms) {
        // The sizes come straight from the specs and are what onDraw passes to the sight.
        mWidth = MeasureSpec.getSize(wms);
        mHeight = MeasureSpec.getSize(hms);
        super.onMeasure(wms, hms);
    }
}
