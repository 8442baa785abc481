/*
 * A horizontal selector that shows its strings one third of the view width apart. The string in
 * the middle third is larger and brighter, and the side thirds show the rest. Dragging changes a
 * fractional offset directly; a release or tap makes doSelection round it to an index, report it,
 * and animate the offset onto that index. setEnabled fades the side text out or back in.
 */
package tv.dalvorio.dalvorio.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import tv.dalvorio.dalvorio.utils.ColorUtils;
import tv.dalvorio.dalvorio.utils.ResultListener;
import tv.dalvorio.dalvorio.utils.SingularTransition;

public class HSelector extends View {
    private final float TEXT_SIZE_NORMAL_SP = 16;
    private final float TEXT_SIZE_HIGHLIGHT_SP = 18;
    private GestureDetector mDetector;
    private String[] mStrs;
    private Paint mPt;
    private float mTextSizeNormal;
    private float mTextSizeHighlight;
    /**
     * Fractional scroll position in items; an offset of i - 1 puts string i in the middle third.
     */
    private float mOffset = 0;
    private int mWidth;
    private int mHeight;
    /**
     * Stored as index minus one, clamped to the range -1 to length - 2; listeners get the value
     * plus one.
     */
    private int mCurrentSelection = Integer.MIN_VALUE;
    private ResultListener<Integer> mListener;
    private SingularTransition mPosSingularTransition;
    private int mCurrentNormalAlpha = 255;
    private SingularTransition mAlphaSingularTransition;

    public HSelector(Context context, AttributeSet attrs) {
        super(context, attrs);

        float density = context.getResources().getDisplayMetrics().scaledDensity;
        mTextSizeNormal = TEXT_SIZE_NORMAL_SP * density;
        mTextSizeHighlight = TEXT_SIZE_HIGHLIGHT_SP * density;
        mPt = new Paint();
        mPt.setAntiAlias(true);
        mPt.setTextAlign(Paint.Align.CENTER);

        mDetector = new GestureDetector(context, new DragListener());
    }

    public void setListener(ResultListener<Integer> l) {
        mListener = l;
    }

    public void setSelection(int i) {
        // Applies without animation and calls the listener only when the index changes.
        doSelection(i - 1, true);
    }

    @Override public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        if (mAlphaSingularTransition != null) {
            mAlphaSingularTransition.cancel();
        }

        // Fades side text to 0 when disabled; the middle text keeps an alpha of at least 0x50 in
        // drawHighlightText.
        mAlphaSingularTransition = new SingularTransition(mCurrentNormalAlpha, enabled ? 255 : 0, new ResultListener<Integer>() {
            @Override public void onResult(Integer result) {
                mCurrentNormalAlpha = result;
                invalidate();
            }
        }).start();;
    }

    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        boolean handled = false;

        if (isEnabled()) {
            if (mDetector.onTouchEvent(event)) {
                handled = true;
            }
            else {
                // A release or cancel that the detector doesn't consume, as at the end of a drag,
                // snaps to the nearest item: an offset of 1.7 gives floor(2.2) = 2.
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    doSelection(mOffset + 0.5f, false);
                    break;
                }
                handled = true;
            }
        }
        return handled;
    }

    public void setStrings(String... strs) {
        mStrs = strs;
        invalidate();
    }

    public int size() {
        return mStrs == null ? 0 : mStrs.length;
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (mStrs != null && mStrs.length != 0) {
            float translateX;
            // Puts string i at i * w/3 - w/3 * (mOffset - 0.5). With mOffset = i - 1 that is 1.5 *
            // w/3, the center of the view.
            translateX = (float) (-mWidth / 3 * (mOffset - 0.5));

            canvas.save();
            canvas.clipRect(0, 0, mWidth / 3, mHeight);
            canvas.translate(translateX, 0);
            drawNormalText(canvas);
            canvas.restore();

            // All strings are drawn in both styles, and the clip of each pass decides which style
            // shows in each third.
            canvas.save();
            canvas.clipRect(mWidth * 2 / 3, 0, mWidth, mHeight);
            canvas.translate(translateX, 0);
            drawNormalText(canvas);
            canvas.restore();

            canvas.save();
            canvas.clipRect(mWidth / 3, 0, mWidth * 2 / 3, mHeight);
            canvas.translate(translateX, 0);
            drawHighlightText(canvas);
            canvas.restore();

        }
    }

    private void drawNormalText(Canvas c) {
        mPt.setTextSize(mTextSizeNormal);
        mPt.setColor(ColorUtils.applyAlpha(mCurrentNormalAlpha, 0xaaaaaa));

        int i = 0;
        for (; i < mStrs.length; i++) {
            c.drawText(mStrs[i], i * mWidth / 3, mHeight - getPaddingBottom(), mPt);
        }
    }

    private void drawHighlightText(Canvas c) {
        mPt.setTextSize(mTextSizeHighlight);
        mPt.setColor(ColorUtils.applyAlpha(Math.max(mCurrentNormalAlpha, 0x50),0xffffffff));

        int i = 0;
        for (; i < mStrs.length; i++) {
            c.drawText(mStrs[i], i * mWidth / 3, mHeight - getPaddingBottom(), mPt);
        }
    }

    private void doSelection(final float offset, boolean immediate) {
        // Floors the offset and clamps it to the range -1 to length - 2, so the reported index
        // stays between 0 and length - 1.
        int curSelection = Math.max(-1, Math.min(mStrs.length - 2, (int) Math.floor(offset)));
        if (curSelection != mCurrentSelection) {
            mCurrentSelection = curSelection;
            invalidate();
            if (mListener != null) {
                mListener.onResult(mCurrentSelection + 1);
            }
        }

        if (immediate) {
            if (mPosSingularTransition != null) {
                mPosSingularTransition.cancel();
                mPosSingularTransition = null;
            }
            mOffset = curSelection;
        }
        else {
            // Animates in thousandths of an item because the transition works in ints; results are
            // divided by 1000 to give the fractional offset.
            mPosSingularTransition = new SingularTransition((int) (mOffset * 1000), curSelection * 1000, new ResultListener<Integer>() {
                @Override public void onResult(Integer result) {
                    HSelector.this.mOffset = result / 1000f;
                    HSelector.this.invalidate();
                }
            }).start();
        }

        invalidate();
    }

    private class DragListener extends GestureDetector.SimpleOnGestureListener {

        @Override public boolean onDown(MotionEvent e) {
            // A new touch stops any snap animation so the drag starts from the offset currently
            // drawn.
            if (mPosSingularTransition != null) {
                mPosSingularTransition.cancel();
                mPosSingularTransition = null;
            }

            return true;
        };

        @Override public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                                          float distanceY) {
            // Dragging one third of the width moves the offset by one item; the offset isn't
            // clamped until release.
            mOffset += 3f * distanceX / mWidth;
            invalidate();
            return true;
        }

        @Override public boolean onSingleTapUp(MotionEvent e) {
            // The tapped third picks the item: a tap at w/6 gives mOffset - 0.5, the previous
            // item; at w/2, mOffset + 0.5, the current one; at 5w/6, the next one.
            doSelection(3f * e.getX() / mWidth + mOffset - 1, false);
            return true;
        }

    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // These sizes are stored for drawing and for the gesture math, which divides by mWidth.
        mWidth = MeasureSpec.getSize(widthMeasureSpec);
        mHeight = MeasureSpec.getSize(heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
