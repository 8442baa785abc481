/*
 * Declares an encoder fed integer pixel buffers frame by frame, with key-frame and transparency
 * flags and a muxing check.
 */
package tv.dalvorio.dalvorio.codec;

import java.io.IOException;

public interface VideoEncoder {

    public void start();

    public int reviseProgress(int lower_progress);

    public void encodeFinish();

    public void encode(int[] bgr_buffer, int width, int height, boolean is_key_frame, boolean transparent)
            throws IOException;

    void forceRelease();

    public boolean isMuxed();

}
