/*
 * Empty event type; its class alone is the message, and it carries no data.
 */
package tv.dalvorio.dalvorio.utils;

public class OnUserInfoUpdatedEvent {
}
