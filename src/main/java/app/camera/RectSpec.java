package app.camera;

/**
 * A layout rectangle in pixels: left, top, right and bottom edges.
 */
public final class RectSpec {
    public final float left;
    public final float top;
    public final float right;
    public final float bottom;

    public RectSpec(float left, float top, float right, float bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public float width() {
        return right - left;
    }

    public float height() {
        return bottom - top;
    }
}
