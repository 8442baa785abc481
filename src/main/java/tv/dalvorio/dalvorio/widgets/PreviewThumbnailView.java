/*
 * Draws a bitmap covering the whole view, scaling it so its narrower side matches the view and
 * shifting it along the longer side by a crop fraction. setThumbnail stores the drawable and
 * fraction, and onDraw recomputes the bounds from the measured size on every draw.
 */
package tv.dalvorio.dalvorio.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class PreviewThumbnailView extends View {
    private int mWidth;
    private int mHeight;

    private BitmapDrawable mBD = null;

    /**
     * Fraction of the scaled image's long side shifted out of view; 0 shows the image from its
     * start.
     */
    private float mCrop = 0;

    public PreviewThumbnailView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    /**
     * @param bm 图片
     * @param crop 偏移比率
     */
    public void setThumbnail(Bitmap bm, float crop) {
        mBD = new BitmapDrawable(getResources(), bm);
        mCrop = crop;
        Log.e("preview", "crop = " + crop);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(mBD != null) {
            // 为了填充满全部的区域不产生边界，需要把窄的这边作为参考
            int intrW = mBD.getIntrinsicWidth();
            int intrH = mBD.getIntrinsicHeight();

            int left, top, width, height;

            if(intrW < intrH) {
                // 竖长型  以宽度为准
                left = 0;
                // Example: a 100 by 200 image in a 300 px wide view scales to 600 px tall, and
                // crop 0.25 moves its top to -150.
                top = - ((int)((float) intrH * mWidth * mCrop / intrW ));
                width = mWidth;
                height = (int) ((float) intrH * mWidth  / intrW);
            } else if(intrW > intrH) {
                // 横长型  以高度为准
                height = mHeight;
                // Example: a 200 by 100 image in a 300 px tall view becomes 600 px wide, so crop
                // 0.5 moves its left edge to -300.
                width = (int) ((float) intrW * mHeight / intrH);
                left = -((int)(width * mCrop ));
                top = 0;
            } else {
                // Square images are stretched to the view's bounds, and the crop is not applied.
                left = 0;
                top = 0;
                width = mWidth;
                height = mHeight;
            }
            Log.e("preview", "left = " + left
                    + " top = " +top
                    + " width = " +width
                    + " height = " +height
                    + " intrW = " + intrW
                    + " intrH = " + intrH
                    + " mWidth = " + mWidth
                    + " mHeight = " + mHeight
            );
            mBD.setBounds(left, top, left + width, top + height);
            mBD.draw(canvas);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        mWidth = MeasureSpec.getSize(widthMeasureSpec);
        mHeight = MeasureSpec.getSize(heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
