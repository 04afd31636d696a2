package app.camera;

/** A focus point in normalised viewfinder coordinates, 0..1 on each axis. */
public final class FocusPoint {
    public final float x;
    public final float y;

    public FocusPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
