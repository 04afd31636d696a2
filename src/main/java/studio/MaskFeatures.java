package studio;

/** Privacy mask features. */
public final class MaskFeatures {
    private MaskFeatures() {}

    /** Object removal and the brush mask paint with the brush shape (see MaskTools.defaultShape). */
    public static boolean isBrushFeature(String secondary) {
        return "objectRemoval".equals(secondary) || "brushMask".equals(secondary);
    }
}
