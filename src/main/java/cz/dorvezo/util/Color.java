package cz.dorvezo.util;

/**
 * Shades of ARGB colours; the alpha channel is kept.
 */
public class Color {
    /**
     * Moves each of red, green and blue the given percentage of the way to white.
     */
    public static int makeColorLighter(int color, int percent) {
        return shift(color, percent, 255);
    }

    /**
     * Moves each of red, green and blue the given percentage of the way to black.
     */
    public static int makeColorDarker(int color, int percent) {
        return shift(color, percent, 0);
    }

    private static int shift(int color, int percent, int target) {
        int result = color & 0xff000000;
        for (int shift = 0; shift < 24; shift += 8) {
            int channel = (color >> shift) & 0xff;
            result |= (channel + (target - channel) * percent / 100) << shift;
        }
        return result;
    }
}
