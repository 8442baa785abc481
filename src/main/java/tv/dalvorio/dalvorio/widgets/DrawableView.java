package tv.dalvorio.dalvorio.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws one drawable at the bounds it carries; subclasses or callers set those bounds.
 */
public class DrawableView extends View {
    private Drawable mDrawable;

    public DrawableView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The view becomes the drawable's callback, so an animated drawable redraws it.
     */
    public void setDrawable(Drawable d) {
        if (mDrawable != null) mDrawable.setCallback(null);
        mDrawable = d;
        if (d != null) d.setCallback(this);
        invalidate();
    }

    public Drawable getDrawable() {
        return mDrawable;
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        return who == mDrawable || super.verifyDrawable(who);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mDrawable != null) mDrawable.draw(canvas);
    }
}
