/*
 * Immutable pair of double coordinates, stored exactly as given.
 */
package app.camera;

public final class DoublePoint2 {
    public final double x;
    public final double y;

    public DoublePoint2(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
