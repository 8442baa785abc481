/*
 * Converts a packed 32-bit RGB pixel array into YUV 4:2:0 bytes, in either a semi-planar layout
 * with interleaved V and U or a planar layout with the V plane before the U plane. Each variant
 * can read source rows bottom-up to flip the image vertically, and can swap which byte holds red
 * and which holds blue. Chroma is taken from the top-left pixel of each 2x2 block, not averaged.
 * The output must hold width*height*3/2 bytes.
 */
package tv.dalvorio.dalvorio.utils;

public class FrameUtils
{
    public static void encodeYUV420SPFlipped(byte[] yuv420, int[] argb, int width, int height, boolean flipRGB)
    {
        encodeYUV420SPInternal(yuv420, argb, width, height, true, flipRGB);
    }

    public static void encodeYUV420SP(byte[] yuv420, int[] rgb, int width, int height, boolean flipRGB)
    {
        encodeYUV420SPInternal(yuv420, rgb, width, height, false, flipRGB);
    }

    private static void encodeYUV420SPInternal(byte[] yuv420sp, int[] argb, int width, int height, boolean flipped, boolean flipRGB)
    {
        // For a 4x2 frame, frameSize is 8: Y fills bytes 0-7 and the V,U pairs start at byte 8,
        // for 12 bytes in all.
        final int frameSize = width * height;

        int yIndex = 0;
        int uvIndex = frameSize;

        // A flipped read starts at the first pixel of the last source row.
        int index = flipped ? frameSize - width : 0;
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                int R, G, B;
                // With flipRGB, red comes from the low byte and blue from bits 16-23. For example,
                // 0x00FF0000 gives R=255 normally but B=255 with flipRGB.
                if (flipRGB) {
                    R = (argb[index] & 0xff) >> 0;
                    G = (argb[index] & 0xff00) >> 8;
                    B = (argb[index] & 0xff0000) >> 16;
                }
                else {
                    R = (argb[index] & 0xff0000) >> 16;
                    G = (argb[index] & 0xff00) >> 8;
                    B = (argb[index] & 0xff) >> 0;
                }

                // well known RGB to YUV algorithm
                int Y = ( (  66 * R + 129 * G +  25 * B + 128) >> 8) +  16;
                int U = ( ( -38 * R -  74 * G + 112 * B + 128) >> 8) + 128;
                int V = ( ( 112 * R -  94 * G -  18 * B + 128) >> 8) + 128;

                // NV21 has a plane of Y and interleaved planes of VU each sampled by a factor of 2
                //    meaning for every 4 Y pixels there are 1 V and 1 U.  Note the sampling is every other
                //    pixel AND every other scanline.
                yuv420sp[yIndex++] = (byte) ((Y < 0) ? 0 : ((Y > 255) ? 255 : Y));

                // Unflipped, index is j*width+i, and on even rows its parity matches i, so one V,U
                // pair is written per 2x2 block.
                if ((j % 2 == 0) && (index % 2 == 0)) {
                    V = (V<0) ? 0 : ((V > 255) ? 255 : V);
                    U = (U<0) ? 0 : ((U > 255) ? 255 : U);

                    yuv420sp[uvIndex++] = (byte)V;
                    yuv420sp[uvIndex++] = (byte)U;
                }

                index += 1;
                // Trace for width 4, height 2: the last row runs over indexes 4-7, index reaches
                // 8, 8 % 4 == 0, so it drops by 8 to 0, the start of the row above.
                if (flipped && index % width == 0)
                    index -= width + width;
            }
        }
    }

    public static void encodeYUV420PFlipped(byte[] yuv420, int[] argb, int width, int height, boolean flipRGB)
    {
        encodeYUV420PInternal(yuv420, argb, width, height, true, flipRGB);
    }

    public static void encodeYUV420P(byte[] yuv420, int[] rgb, int width, int height, boolean flipRGB)
    {
        encodeYUV420PInternal(yuv420, rgb, width, height, false, flipRGB);
    }

    private static void encodeYUV420PInternal(byte[] yuv420sp, int[] argb, int width, int height, boolean flipped, boolean flipRGB)
    {
        final int frameSize = width * height;

        int yIndex = 0;
        int vIndex = frameSize;
        // For a 4x2 frame: the V plane is bytes 8-9 and the U plane bytes 10-11. vIndex / 4 is the
        // size of one quarter-resolution plane.
        int uIndex = vIndex + vIndex / 4;

        int index = flipped ? frameSize - width : 0;
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                int R, G, B;
                if (flipRGB) {
                    R = (argb[index] & 0xff) >> 0;
                    G = (argb[index] & 0xff00) >> 8;
                    B = (argb[index] & 0xff0000) >> 16;
                }
                else {
                    R = (argb[index] & 0xff0000) >> 16;
                    G = (argb[index] & 0xff00) >> 8;
                    B = (argb[index] & 0xff) >> 0;
                }

                // well known RGB to YUV algorithm
                int Y = ( (  66 * R + 129 * G +  25 * B + 128) >> 8) +  16;
                int U = ( ( -38 * R -  74 * G + 112 * B + 128) >> 8) + 128;
                int V = ( ( 112 * R -  94 * G -  18 * B + 128) >> 8) + 128;

                // planar layout: a Y plane, then a V plane and a U plane, each subsampled by 2 in both directions
                yuv420sp[yIndex++] = (byte) ((Y < 0) ? 0 : ((Y > 255) ? 255 : Y));

                // Tests column i directly, so each 2x2 block gets one U and one V whether flipped
                // or not.
                if ((j % 2 == 0) && (i % 2 == 0)) {
                    U = (U<0) ? 0 : ((U > 255) ? 255 : U);
                    V = (V<0) ? 0 : ((V > 255) ? 255 : V);
                    yuv420sp[uIndex++] = (byte)U;
                    yuv420sp[vIndex++] = (byte)V;
                }

                index += 1;
                if (flipped && index % width == 0)
                    index -= width + width;
            }
        }
    }
}
