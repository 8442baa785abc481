/*
 * Static helpers for choosing a camera format and swapping chroma planes.
 */
package tv.dalvorio.dalvorio.codec;

public class CodecUtils {

    public static int selectCameraImageFormat(int mode) {
        return 0;
    }

    /**
     * Swaps the two quarter-length blocks that follow data's first half, using wst, which must be
     * data.length / 4 long, as scratch space.
     */
    public static void swapUVinYV(byte[] data, byte [] wst) {
        System.arraycopy(data, data.length / 2, wst, 0, wst.length);
        System.arraycopy(data, (data.length / 2) + data.length / 4, data, (data.length / 2), data.length / 4);
        System.arraycopy(wst, 0, data, (data.length / 2) + data.length / 4, wst.length);
    }

}
