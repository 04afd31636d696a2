package app.color;

/** sRGB and CAM16 conversion matrices (D65), with the sRGB linearisation, on a 0..100 scale. */
public final class ColorMatrices {
    private ColorMatrices() {}

    /** Linear sRGB (0..100) to CIE XYZ. */
    public static final float[][] RGB_TO_XYZ = {
        {0.41233895f, 0.35762064f, 0.18051042f},
        {0.2126f, 0.7152f, 0.0722f},
        {0.01932141f, 0.11916382f, 0.95034478f},
    };

    /** CIE XYZ to CAM16 cone responses. */
    public static final float[][] XYZ_TO_CONE = {
        {0.401288f, 0.650173f, -0.051461f},
        {-0.250268f, 1.204414f, 0.045854f},
        {-0.002079f, 0.048952f, 0.953127f},
    };

    /** CAM16 cone responses back to CIE XYZ (inverse of XYZ_TO_CONE). */
    public static final float[][] CONE_TO_XYZ = {
        {1.8620678f, -1.0112547f, 0.14918678f},
        {0.38752654f, 0.62144744f, -0.00897398f},
        {-0.0158415f, -0.03412294f, 1.0499644f},
    };

    /** An 8-bit sRGB channel as a linear value from 0 to 100. */
    public static float linearize(int channel) {
        double normalized = channel / 255.0;
        double linear = normalized <= 0.040449936
                ? normalized / 12.92
                : Math.pow((normalized + 0.055) / 1.055, 2.4);
        return (float) (linear * 100.0);
    }

    /** Relative luminance Y (0..100) of a CIE L* lightness. */
    public static float yFromLstar(float lstar) {
        double ft = (lstar + 16.0) / 116.0;
        double ft3 = ft * ft * ft;
        double y = ft3 > 216.0 / 24389.0 ? ft3 : (116.0 * ft - 16.0) / (24389.0 / 27.0);
        return (float) (y * 100.0);
    }
}
