/*
 * Checks whether a new finger lands outside a visible view and, if so, reports it through
 * notifyView, with a null result read as false; otherwise the event is not consumed.
 */
package tv.dalvorio.dalvorio.utils

import android.graphics.Rect
import android.view.MotionEvent
import android.view.View

class TouchOutsideWatcher : TouchWatcher() {
    private val mRectTemp by lazy { Rect() }

    override fun dispatchTouchEvent(e: MotionEvent, v: View): Boolean {
        var x = -1
        var y = -1
        val action = e.action and MotionEvent.ACTION_MASK
        when (action) {
            MotionEvent.ACTION_DOWN -> {
                x = e.rawX.toInt()
                y = e.rawY.toInt()
            }
            MotionEvent.ACTION_POINTER_DOWN -> {
                val pointerIndex = e.action shr MotionEvent.ACTION_POINTER_ID_SHIFT
                val location = intArrayOf(0, 0)
                v.getLocationOnScreen(location)
                // getX is relative to the view, so adding the view's screen position gives the
                // same screen coordinates that rawX gives for the first finger.
                x = e.getX(pointerIndex).toInt() + location[0]
                y = e.getY(pointerIndex).toInt() + location[1]
            }
        }
        // Other actions leave -1, so only down events are tested; a point on screen row or column
        // 0 is skipped as well.
        if (x > 0 && y > 0 && v.visibility == View.VISIBLE) {
            v.getGlobalVisibleRect(mRectTemp)
            if (!mRectTemp.contains(x, y)) {
                return notifyView(v) ?: false
            }
        }
        return false
    }
}
