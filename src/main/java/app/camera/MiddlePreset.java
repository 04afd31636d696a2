package app.camera;

/**
 * A G-HALF middle frame texture and how far, in the texture's own pixels, it overlaps the first
 * photo (offsetLeft) and the second (offsetRight).
 */
public final class MiddlePreset {
    public final double offsetLeft;
    public final double offsetRight;
    public final String resource;

    public MiddlePreset(double offsetLeft, double offsetRight, String resource) {
        this.offsetLeft = offsetLeft;
        this.offsetRight = offsetRight;
        this.resource = resource;
    }
}
