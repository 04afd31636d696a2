/*
 * Immutable x, y point with a label; the constructor takes the coordinates before the label.
 */
package app.camera;

public final class LabeledPoint {
    public final String label;
    public final double x;
    public final double y;

    public LabeledPoint(double x, double y, String label) {
        this.label = label;
        this.x = x;
        this.y = y;
    }
}
