/*
 * Paint subclass preset to draw shapes filled in opaque red.
 */
package tv.dalvorio.dalvorio.widgets

import android.graphics.Paint

class RedFillPaint : Paint() {
    init {
        color = 0xffff0000.toInt()
        style = Paint.Style.FILL
    }
}
