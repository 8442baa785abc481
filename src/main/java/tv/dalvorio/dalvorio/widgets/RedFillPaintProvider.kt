/*
 * Function object that builds a new RedFillPaint on each invocation.
 */
package tv.dalvorio.dalvorio.widgets

internal object RedFillPaintProvider : () -> RedFillPaint by { ::RedFillPaint.invoke() }
