/*
 * Replaces bit fields inside a packed int colour, used to set the alpha byte.
 */
package tv.dalvorio.dalvorio.utils;

public class ColorUtils {

    private static int getInverse(final int shift) {
        return (shift < 32) ? (Integer.MIN_VALUE >> (31 - shift)) : 0;
    }

    private static int getMask(final int shift, final int range) {
        return getInverse(shift) ^ getInverse(shift + range);
    }

    private static int apply(final int shift, final int range, int value, int color) {
        value &= ~getInverse(range);
        value <<= shift;
        color &= ~getMask(shift, range);
        color |= value;

        return color;
    }

    public static int applyAlpha(final int alpha, final int color) {
        // Keeps the low 8 bits of alpha and overwrites bits 24 to 31: applyAlpha(0x80, 0xFF112233)
        // gives 0x80112233.
        return apply(24, 8, alpha, color);
    }

}
