/*
 * Event with no data; receivers act on its class alone.
 */
package tv.dalvorio.dalvorio.utils;

public class HideKeyboardEvent
{
}
