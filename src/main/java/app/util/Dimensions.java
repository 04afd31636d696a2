package app.util;

/** Converts a design size to pixels at a display density. */
public final class Dimensions {
    private Dimensions() {
    }

    /** value (dp or sp) times density; mode 1 rounds to the nearest pixel, any other mode truncates. */
    public static int scale(float density, float value, int mode) {
        float pixels = value * density;
        return mode == 1 ? Math.round(pixels) : (int) pixels;
    }
}
