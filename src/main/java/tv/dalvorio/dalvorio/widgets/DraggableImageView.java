/*
 * Turns horizontal drags over an image into a level from 0 to RANGE and tells the listener only
 * when the level changes. A down sets the reference x, and each move adds its whole-pixel delta to
 * a clamped offset.
 */
package tv.dalvorio.dalvorio.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class DraggableImageView extends ImageView {	
	private final int SIZE_MULTIPLIER = 1;
	public static final int RANGE = 10;
	private int mCurrentOffset = 0, mCurrentOutput = 0, mWidth;
	private float mLastX = 0;
	private DragListener mListener;
	public interface DragListener{
		public void onDragged(int progress);
	}
	public void setDragListener(DragListener mListener) {
		this.mListener = mListener;
	}
	public DraggableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		mWidth = MeasureSpec.getSize(widthMeasureSpec);		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}		
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		switch(event.getAction()&MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:			
			mLastX = x;
			break;
		case MotionEvent.ACTION_MOVE:			
			// Only the whole-pixel part of the delta is applied; the remainder carries over.
			int delta = (int) (x - mLastX);
			mCurrentOffset += delta;
			mCurrentOffset = Math.max(Math.min(mCurrentOffset, mWidth*SIZE_MULTIPLIER), 0);
			// The offset is clamped to the width, so the level spans 0 to 10; with width 200, an
			// offset of 45 gives 45*10/200 = 2. mCurrentOutput only advances when a listener is
			// set.
			int output = mCurrentOffset*RANGE/mWidth/SIZE_MULTIPLIER;
			if (output != mCurrentOutput) {
				if (mListener != null) {
					mCurrentOutput = output;
					mListener.onDragged(output);
				}
			}
			mLastX += delta;
			break;
		}		
		// Consuming every event keeps the move events coming after the down.
		return true;
	}
}
