/*
 * Draws a bar with a highlighted segment and a handle centred above it, and lets the user drag the
 * segment sideways. setData fixes the total, the segment length and the handle offset. Touch moves
 * are turned from pixels into progress units by applyPendingScrollX and clamped in
 * setHandleProgress, which redraws and reports each position to the listener; a release reports a
 * stop. setDragEnabled fades the handle by running a Scroller over alpha values, which
 * computeScroll reads back on each frame.
 */
package tv.dalvorio.dalvorio.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import tv.dalvorio.dalvorio.R;

/**
 * A special progress bar to react to user pulling behaviour.
 *
 */
public class DragProgressBar extends View {
	private static final int ALPHA_OPAQUE = 0xff;
	private static final int ALPHA_TRANSPARENT = 0;
	/**
	 * Fraction of the total the position must have moved since the down for a release to report a
	 * stop; at zero the check holds on every up or cancel.
	 */
	private static final float MIN_DRAG_PERCENTAGE_TO_NOTIFY_STOP = 0.000f;
	private static final int ANIM_DURATION = 1000;
	private static final float MAX_DRAG_PROGRESS_PER_MOVE = 16.75f * 4000;
	public interface OnProgressChangedListener {
		public void onProgressStopped();
		public void onProgressChanged(long curProgress);
	}
	protected int mColorBackground, mColorForeground;
	private Drawable mDwHandle;
	private Rect mIntrPadding;
	private OnProgressChangedListener mListener;	
	/**
	 * Progress units: the whole bar, the highlighted segment, and how far the reported position
	 * lies past the segment's start.
	 */
	private long 
		mTotolProgress, mDraggableProgress, mHandleProgress;
	private long 
		mCurrentHandleProgress, mStartProgress;
	private Scroller mScroller;
	protected Paint mPt;
	private GestureDetector mDetector;
	private boolean isInDrag = false, isDragEnabled = true;
	/**
	 * Handle alpha from 0 to 255, animated through mScroller's x coordinate.
	 */
	private int mAlphaHandle = ALPHA_OPAQUE;
	private boolean isDataSet = false;
	private int mWidth, mHeight;
	public DragProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		final Resources res = context.getResources();
		mColorBackground = res.getColor(R.color.drag_progressbar_color_background);
		mColorForeground = res.getColor(R.color.drag_progressbar_color_foreground);		
		mDwHandle = res.getDrawable(R.drawable.ic_drag_handle);
		mIntrPadding = new Rect();
		mDwHandle.getPadding(mIntrPadding);
		mDetector = new GestureDetector(context, new DragListener());
		mScroller = new Scroller(context);
		mPt = new Paint();
		setWillNotDraw(false);
	}
	public void setOnProgressChangedListener(OnProgressChangedListener l) {
		mListener = l;
	}
	/**
	 * The total is raised to at least 1 because onDraw and applyPendingScrollX divide by it; the
	 * listener hears the initial position before isDataSet is set.
	 */
	public void setData(long tp, long dp, long hp, long curHp) {
		mTotolProgress = Math.max(1, tp);
		mDraggableProgress = dp;
		mHandleProgress = hp;		
		setHandleProgress(curHp);
		isDataSet = true;		
		invalidate();
	}
	private void setHandleProgress(long hp) {
		// The range is from hp to tp - dp + hp, which keeps the segment inside the bar; with total
		// 100, segment 20 and offset 10, positions run from 10 to 90, drawn as segments 0–20
		// through 80–100.
		mCurrentHandleProgress = Math.max(Math.min(
				hp, mTotolProgress - mDraggableProgress + mHandleProgress), mHandleProgress);
		invalidate();
		if (mListener!= null) {
			mListener.onProgressChanged(mCurrentHandleProgress);
		}
	}	
	public void setDragEnabled(boolean isEnabled, boolean isImmediate) {
		// Any running fade is aborted and a new one starts from the current alpha, so toggling
		// mid-fade reverses without a jump.
		if (isEnabled != isDragEnabled) {
			isDragEnabled = isEnabled;
			mScroller.abortAnimation();		
			if (isEnabled) {
				if (isImmediate) {					
					mAlphaHandle = ALPHA_OPAQUE;
				} else {
					mScroller.startScroll(mAlphaHandle, 0, ALPHA_OPAQUE - mAlphaHandle, 0, ANIM_DURATION);
				}
			} else {
				if (isImmediate) {					
					mAlphaHandle = ALPHA_TRANSPARENT;
				} else {
					mScroller.startScroll(mAlphaHandle, 0, ALPHA_TRANSPARENT - mAlphaHandle, 0, ANIM_DURATION);
				}
			}
			invalidate();
		}
	}	
	@Override
	public void computeScroll() {
		super.computeScroll();
		// Invalidating while the Scroller runs keeps frames coming until the fade ends.
		if (mScroller.computeScrollOffset()) {
			mAlphaHandle = mScroller.getCurrX();
			invalidate();
		}
	}
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (!isDataSet) {
			return;
		}
		float[] hSize = getHandleSize();		
		mPt.setColor(mColorBackground);
		canvas.drawRect(0, getPaddingTop(), mWidth, mHeight, mPt);
		// With width 500 and the example above at position 50, start is 40*500/100 = 200 and end
		// is 60*500/100 = 300.
		int start = (int) ((mCurrentHandleProgress - mHandleProgress) * mWidth / mTotolProgress);
		int end = (int) ((mCurrentHandleProgress - mHandleProgress + mDraggableProgress) * mWidth / mTotolProgress);
		float mid = (start + end)/2;
		mDwHandle.setAlpha(mAlphaHandle);
		// The handle is drawn from the top edge, while both bars start below the top padding.
		mDwHandle.setBounds((int)(mid - hSize[0]/2), 0, (int) (mid+hSize[0]/2), (int) hSize[1]);
		mDwHandle.draw(canvas);
		mPt.setColor(mColorForeground);
		canvas.drawRect(start, getPaddingTop(), end, mHeight, mPt);
	}	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		mWidth = MeasureSpec.getSize(widthMeasureSpec);
		mHeight = MeasureSpec.getSize(heightMeasureSpec);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	private float[] getHandleSize() {
		float[] sz = new float[2];
		// Height is the top padding plus the drawable's own bottom padding; the width keeps the
		// drawable's aspect ratio.
		sz[1] = getPaddingTop() + mIntrPadding.bottom;
		sz[0] = mDwHandle.getIntrinsicWidth()*sz[1]/mDwHandle.getIntrinsicHeight();
		return sz;
	}	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		float mScrollPerWidth = MAX_DRAG_PROGRESS_PER_MOVE * (float)mWidth/mTotolProgress;			
		if (isDataSet && isDragEnabled) {
			// After setEnabled(true) the first event is rewritten as a down, so a gesture already
			// in progress starts a drag from its current point.
			if (justEnabled) {
				justEnabled = false;
				event.setAction(MotionEvent.ACTION_DOWN);
			} 
			switch(event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				pendingScrollX = 0;
				isInDrag = true;
				mStartProgress = mCurrentHandleProgress;
				lastPosX = event.getX();
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				isInDrag = false;
				if (mListener != null &&
						Math.abs(mCurrentHandleProgress - mStartProgress) >= mTotolProgress * MIN_DRAG_PERCENTAGE_TO_NOTIFY_STOP) {
					mListener.onProgressStopped(); 
				}
				break;
			case MotionEvent.ACTION_MOVE:				
				if (isInDrag) {
					float curPos = event.getX();
					// Pixels accumulate so movement smaller than one progress unit is not lost
					// between events.
					pendingScrollX += curPos - lastPosX;
					lastPosX = curPos;
					applyPendingScrollX();
				} else {
					return false;
				}
				break;
			}
			return true;
		} else {
			return false;
		}
	}
	boolean justEnabled = false;
	private float lastPosX = 0 ;	
	private float pendingScrollX = 0;
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		justEnabled = enabled;
	};	
	private class DragListener implements GestureDetector.OnGestureListener {
		private float pendingScrollX = 0f;
		private boolean isInHandleArea(float x, float y) {
			return true;
		}
		@Override
		public boolean onDown(MotionEvent e) {
			if (isInHandleArea(e.getX(), e.getY())) {
				pendingScrollX = 0;
				isInDrag = true;
				mStartProgress = mCurrentHandleProgress;
			}
			return isInDrag;
		}
		@Override
		public void onShowPress(MotionEvent e) {
		}
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			if (isInDrag) {
				// GestureDetector gives distanceX as previous minus current x, so it is
				// subtracted.
				pendingScrollX -= distanceX;
				applyPendingScrollX();
				return true;
			} else {
				return false;
			}

		}
		@Override
		public void onLongPress(MotionEvent e) {
		}
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			return false;
		}
	}
	private void applyPendingScrollX() {
		// Truncates toward zero and keeps the unconverted pixels: total 1000, width 500 and 3.7
		// pending pixels give 7 units and leave 0.2 pixels.
		int voffset = (int) (pendingScrollX * mTotolProgress / mWidth);
		if (voffset != 0) {
			pendingScrollX -= (float)(mWidth*voffset)/mTotolProgress;
			setHandleProgress(mCurrentHandleProgress + voffset);
		}
	}
}
