/*
 * Holds a point whose x and y are each passed through ColorTools.clampCurveValue, with 0.0 as the
 * second argument, at construction.
 */
package app.camera;

public final class ClampedPoint {
    public final double x;
    public final double y;

    public ClampedPoint(double rawX, double rawY) {
        this.x = ColorTools.clampCurveValue(rawX, 0.0d);
        this.y = ColorTools.clampCurveValue(rawY, 0.0d);
    }
}
