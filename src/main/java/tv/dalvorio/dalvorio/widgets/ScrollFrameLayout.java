/*
 * Lets the user drag the first child of this square frame along one axis while the child keeps
 * covering the container. After each measure, a posted task compares the child's and container's
 * sizes and stores the allowed axis in mDragStatus. Every touch event goes both to normal dispatch
 * and to a GestureDetector. The detector's scroll callback turns finger movement into an offset,
 * which tryOffset clamps before moving the child.
 */
package tv.dalvorio.dalvorio.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class ScrollFrameLayout extends SquareFrameLayout {

    private final static int DRAG_NULL = 0;
    private final static int DRAG_VERT = 1;
    private final static int DRAG_HORIZ = 2;

    private GestureDetector mDetector;
    /**
     * The axis the child may move along. Only the task posted from onMeasure sets it; tryOffset
     * and onScroll read it.
     */
    private int mDragStatus = DRAG_NULL;
    private View mScrollingView;

    public ScrollFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDetector = new GestureDetector(context, new DragListener());
    }

    /**
     * Moves the child by d pixels, clamped so that no gap opens at either edge. The shift is at
     * most -left, which brings the child's start edge to 0, and at least the shift that lines its
     * far edge up with the container's. With width 100, child 150 and left -20, the bounds are 20
     * and -30, so d = 50 moves 20 and d = -80 moves -30.
     */
    private void tryOffset(int d) {
        switch (mDragStatus) {
            case DRAG_HORIZ: {
                int w = getWidth();
                int childWidth = mScrollingView.getWidth();
                int currLeft = mScrollingView.getLeft();
                int left = -currLeft;
                int right = w - childWidth - currLeft;
                int layDelta = Math.max(Math.min(d, left), right);
                mScrollingView.offsetLeftAndRight(layDelta);
                break;
            }
            // The same clamp as the horizontal case, using tops and heights.
            case DRAG_VERT: {
                int h = getHeight();
                int childHeight = mScrollingView.getHeight();
                int currTop = mScrollingView.getTop();
                int top = -currTop;
                int bottom = h - currTop - childHeight;
                int layDelta = Math.max(Math.min(d, top), bottom);
                mScrollingView.offsetTopAndBottom(layDelta);
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The non-short-circuit | runs both sides, so the detector sees every event even when a
        // child consumes it.
        return super.dispatchTouchEvent(ev) | mDetector.onTouchEvent(ev);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Posted so the child has been laid out and getWidth()/getHeight() are real. If neither
        // condition holds, dragging is turned off.
        post(new Runnable() {
            @Override
            public void run() {
                mScrollingView = getChildAt(0);
                int containerWidth = getWidth();
                int containerHeight = getHeight();
                int childWidth = mScrollingView.getWidth();
                int childHeight = mScrollingView.getHeight();
                // The child must match the container on one axis and be larger on the other. For
                // example, a 100x100 container with a 100x180 child allows only vertical dragging.
                if (containerHeight == childHeight && containerWidth < childWidth) {
                    mDragStatus = DRAG_HORIZ;
                } else if (containerWidth == childWidth && containerHeight < childHeight) {
                    mDragStatus = DRAG_VERT;
                } else {
                    mDragStatus = DRAG_NULL;
                }
            }
        });
    }

    private class DragListener implements GestureDetector.OnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            // Claiming the down event makes dispatchTouchEvent return true, so the rest of the
            // gesture keeps arriving here.
            return true;
        }

        @Override
        public void onShowPress(MotionEvent e) {
            // do nothing
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            boolean handled = false;
            switch (mDragStatus) {
                case DRAG_HORIZ: {
                    // distanceX is the previous position minus the current one, so negating it
                    // follows the finger; the int cast drops fractions of a pixel.
                    tryOffset((int) -distanceX);
                    handled = true;
                    break;
                }
                case DRAG_VERT: {
                    tryOffset((int) -distanceY);
                    handled = true;
                    break;
                }
                default:
            }
            return handled;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // do nothing
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }
    }
}
