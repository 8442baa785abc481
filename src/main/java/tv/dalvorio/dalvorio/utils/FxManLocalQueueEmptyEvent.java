/*
 * Event with no data, posted by FxManUtils when its counter returns to zero.
 */
package tv.dalvorio.dalvorio.utils;

public class FxManLocalQueueEmptyEvent
{
}
