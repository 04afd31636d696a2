/*
 * Stores a rectangle as fractions of its container, with size ranges that stop at the container's
 * far edge.
 */
package app.editor;

public final class NormalizedRect {

    public final double left;
    public final double top;
    public final double width;
    public final double height;

    public NormalizedRect(double left, double top, double width, double height) {
        this.left = CollageTemplates.clamp(left, 0.0, 1.0);
        this.top = CollageTemplates.clamp(top, 0.0, 1.0);
        // Width's upper bound is 1 − left, so left 0.7 caps width at 0.3.
        this.width = CollageTemplates.clamp(width, 0.000001, 1.0 - this.left);
        this.height = CollageTemplates.clamp(height, 0.000001, 1.0 - this.top);
    }
}
