package app.camera;

/** Where a quick-control action sits in the panel, in design units: left, top and width. */
public final class ActionBounds {
    public final float left;
    public final float top;
    public final float width;

    public ActionBounds(float left, float top, float width) {
        this.left = left;
        this.top = top;
        this.width = width;
    }
}
