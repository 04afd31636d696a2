package app.util;

/** Layout arithmetic of the collage templates. */
public final class LayoutMath {
    private LayoutMath() {}

    /** The start of cell index when span is divided into count equal cells starting at origin. */
    public static double scaledOffset(int index, double span, int count, double origin) {
        return index * span / count + origin;
    }
}
