/*
 * Base VideoEncoder that picks between a hardware encoder and an image-based encoder, and reshapes
 * progress values. create asks isSupportHWEncoding, which caches in a static field whether any
 * encoder codec on the device passes DalvorioUtils.isEncoderEndorsed.
 */
package tv.dalvorio.dalvorio.codec;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

import tv.dalvorio.dalvorio.utils.DalvorioUtils;

public abstract class BaseVideoEncoder implements VideoEncoder {

    @Override
    public int reviseProgress(int progress) {
        // Square-root curve: progress 25 becomes sqrt(0.25) = 0.5, returned as 50, while 0 and 100
        // map to themselves.
        double p = (double)progress / 100;
        return (int)(Math.sqrt(p) * 100);
    }

    /**
     * Cached answer for isSupportHWEncoding; the codec scan runs only while this is null, and it
     * starts as true.
     */
    private static Boolean sSupportHWEncoding = true;

    public static VideoEncoder create(String outputFile, int w, int h, float fps) {
        return isSupportHWEncoding()
            ? new HWVideoEncoder(w, h, fps, outputFile)
            : new IMGVideoEncoder(w, h, outputFile, fps);
    }

    public static VideoEncoder getHWEncoder(String file, int w, int h, float fps) {
        return new HWVideoEncoder(w, h, fps, file);
    }

    private static boolean isSupportHWEncoding() {
        if (sSupportHWEncoding == null) {
            sSupportHWEncoding = false;
            // The loop condition stops the scan at the first endorsed encoder.
            for (int i = 0, numCodecs = MediaCodecList.getCodecCount();
                    sSupportHWEncoding == false && i < numCodecs; i++) {
                MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
                if (false == codecInfo.isEncoder()) {
                    continue;
                }
                sSupportHWEncoding |= DalvorioUtils.isEncoderEndorsed(codecInfo.getName());
            }
        }
        return sSupportHWEncoding;
    }

}
