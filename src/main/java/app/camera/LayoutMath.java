package app.camera;

/**
 * Layout arithmetic of the camera overlay: sizes in points are turned into pixels with the
 * overlay's scale.
 */
public final class LayoutMath {
    private LayoutMath() {
    }

    /** X of a point offsetPoints before the end of a content width, in pixels from the view's left. */
    public static float endOffset(float contentWidthPoints, float offsetPoints, float scale, float leftInset) {
        return (contentWidthPoints - offsetPoints) * scale + leftInset;
    }

    /** base moved by points times factor, scaled to pixels. */
    public static float scaledAdd(float factor, float points, float scale, float base) {
        return factor * points * scale + base;
    }
}
