/*
 * An ImageView that tells a listener its horizontal center, its width and its parent's width each
 * time offsetLeftAndRight shifts it.
 */
package tv.dalvorio.dalvorio.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class HListenableIV extends ImageView {
    private int mWidth;
    private OnXChangedListener mListener;
    private int mParentWidth;

    public HListenableIV(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnXChangedListener(OnXChangedListener l) {
        mListener = l;
    }

    @Override public void offsetLeftAndRight(int offset) {
        super.offsetLeftAndRight(offset);

        if (mListener != null) {
            int left = getLeft();
            mListener.onXChanged(left + mWidth / 2, mWidth, mParentWidth);
        }
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height spec is passed for both dimensions. The parent width is read in a posted
        // runnable, after the parent has been laid out, and stays 0 until that runnable runs.
        super.onMeasure(heightMeasureSpec, heightMeasureSpec);
        mWidth = getMeasuredWidth();

        post(new Runnable() {
            @Override public void run() {
                mParentWidth = ((View)getParent()).getWidth();
            }
        });
    }

    public interface OnXChangedListener{
        void onXChanged(int vCenterX, int mWidth, int parentWidth);
    }
}
