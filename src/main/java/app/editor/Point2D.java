package app.editor;

public final class Point2D {
    public final double x;
    public final double y;

    // Takes the coordinates without validation; the flag only selects this constructor.
    public Point2D(double x, double y, boolean unchecked) {
        this.x = x;
        this.y = y;
    }

    /**
     * Passes both coordinates through ImageOps.requireFinite; the three-argument form skips this.
     */
    public Point2D(double x, double y) {
        ImageOps.requireFinite(x, "x");
        ImageOps.requireFinite(y, "y");
        this.x = x;
        this.y = y;
    }
}
