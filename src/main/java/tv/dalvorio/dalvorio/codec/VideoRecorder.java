/*
 * Declares a public class whose body is empty.
 */
package tv.dalvorio.dalvorio.codec;

public class VideoRecorder {
}
