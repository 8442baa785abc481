/*
 * A ScrollView that reports scroll start, scroll changes and finger release to a listener, and can
 * damp vertical drags. dispatchTouchEvent records each action and feeds the event to a
 * GestureDetector that spots single taps. When friction is on, it then shifts the event's y toward
 * the down point before ScrollView handles it. onScrollChanged uses the recorded action and a
 * seen-down flag to decide when a scroll begins.
 */
package tv.dalvorio.dalvorio.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class FrictionedScrollView extends ScrollView {
	private static final float DEFAULT_FRICTION = 0.3f;
	private boolean mFrictionEnabled = false, mMissingDown = false, mOnSingleTapUp = false;
	private boolean mSawDown = true;
	private int mCurrentAction = MotionEvent.ACTION_CANCEL;
	private GestureDetector mDetector;
	private final MotionEventProcessor mProcessor;
	private FSVListener mListener;
	public static interface FSVListener {
		public void onScroll(FrictionedScrollView fsv, int top, int oddTop);
		public void onStartScroll();
		public void onUp(FrictionedScrollView fsv, int newScrollY);
	}
	public FrictionedScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mProcessor = new MotionEventProcessor();
		this.mDetector = new GestureDetector(context, new SingleTapUpListener());
	}
	public void setFSVListener(FSVListener listener) {
		this.mListener = listener;
	}
	public void setFriction(float friction) {
		mProcessor.setFriction(friction);
	}
	public void setFrictionEnabled(boolean enabled) {
		if (enabled && !mFrictionEnabled) {
			// Friction switched on mid-gesture has no down to measure from, so the next event
			// supplies that reference point.
			mMissingDown = true;
		}
		mFrictionEnabled = enabled;
	}
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		mCurrentAction = ev.getAction() & MotionEvent.ACTION_MASK;
		mSawDown |= (ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN;
		// Runs before process, so the tap detector sees unshifted coordinates.
		mDetector.onTouchEvent(ev);
		if (mMissingDown) {
			mMissingDown = false;
			mProcessor.lastDownY = ev.getY();
		}
		if (mFrictionEnabled) {
			mProcessor.process(ev);
		}
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// A release that ends a single tap is not reported.
			if (!mOnSingleTapUp) {
				if (mListener != null) {
					mListener.onUp(FrictionedScrollView.this, getScrollY());
				}
			}
			break;
		}
		return super.dispatchTouchEvent(ev);
	}	
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		if (mListener != null) {
			// The first scroll change after a down, or the first one ever, counts as a start
			// unless it happens during the up event itself.
			if (mSawDown) {
				mSawDown = false;
				if (mCurrentAction != MotionEvent.ACTION_UP) {
					mListener.onStartScroll();
				}
			}
			mListener.onScroll(this, t, oldt);
		}
		super.onScrollChanged(l, t, oldl, oldt);
	}	
	private class SingleTapUpListener implements GestureDetector.OnGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
			mOnSingleTapUp = false;
			return false;
		}
		@Override
		public void onShowPress(MotionEvent e) {			
		}
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			mOnSingleTapUp = true;
			return false;
		}
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			return false;
		}
		@Override
		public void onLongPress(MotionEvent e) {
		}
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {
			return false;
		}		
	}
	private static class MotionEventProcessor {
		private float lastDownY;
		/**
		 * Stored as friction minus one so that process can apply it directly as an offset.
		 */
		private float friction = -1f + DEFAULT_FRICTION;		 
		public void setFriction(float friction) {
			this.friction = -1f + friction;
		}
		public void process(MotionEvent ev) {
			switch (ev.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				lastDownY = ev.getY();
				break;
			default:
				// Offsetting by deltaY*(f-1) puts the event at lastDownY + deltaY*f; with f at
				// 0.3, a 100 px drag reaches ScrollView as 30 px.
				float deltaY = ev.getY() - lastDownY;
				ev.offsetLocation(0, deltaY * friction);
			}
		}
	}
}
