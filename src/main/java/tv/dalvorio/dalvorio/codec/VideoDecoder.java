/*
 * Declares a video decoder that draws into a Surface. It adds frame polling, time-based seeking,
 * reset and rewind, frame counts and direct bitmap posting to the size, rotation and duration
 * queries inherited from VideoMetaData.
 */
package tv.dalvorio.dalvorio.codec;

import android.graphics.Bitmap;
import android.view.Surface;

public interface VideoDecoder extends VideoMetaData {

    public void configure(Surface output, String filename);

    public void start();

    public boolean pollNextFrame(int numFrames, boolean sync);

    public boolean pollFrameAtTimeUs(long timeUs);

    public long getCurrentTimeUS();

    public boolean seekToTimeUs(long timeUs, boolean reuseFrames);

    public void release();

    public void reset();

    public void rewindAndReset();

    public void interruptSeek();

    public void setMotionEstIgnored(boolean ignore);

    public int getDecodedFrameCount();

    public boolean postFrame(Bitmap bmp);

    public void setDefaultBufferSize(int width, int height);

    public int getTotalFrameCount();

    public long getDecodeVideoTimeUS();
}
