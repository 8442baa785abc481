/*
 * Pure-Java planar YUV 4:2:0 converter that hands each frame to FrameUtils, choosing the flipped
 * variant when flip is set. It holds no resources, so destroy does nothing.
 */
package tv.dalvorio.dalvorio.codec;

import tv.dalvorio.dalvorio.utils.FrameUtils;

public class ColorTransWrapperYuv420pJava extends ColorTransWrapper {

    protected ColorTransWrapperYuv420pJava(int w, int h) {
        super(w, h);
    }

    @Override
    public void destroy() {}

    @Override
    public void transform(int[] rgba, int in_offset, int in_size, byte[] yuv, boolean flip, boolean isBgr) {
        if (flip) {
            FrameUtils.encodeYUV420PFlipped(yuv, rgba, getWidth(), getHeight(), isBgr);
        } else {
            FrameUtils.encodeYUV420P(yuv, rgba, getWidth(), getHeight(), isBgr);
        }
    }

}
