/*
 * Declares an empty utility class with no fields or methods.
 */
package tv.dalvorio.dalvorio.utils;

public class AsyncUtils {
}
