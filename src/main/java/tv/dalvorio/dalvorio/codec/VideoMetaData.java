/*
 * Declares queries for a video's width, height, rotation and duration.
 */
package tv.dalvorio.dalvorio.codec;

public interface VideoMetaData {

    public int getWidth();

    public int getHeight();

    public int getRotation();

    public long getDurationUs();
}
