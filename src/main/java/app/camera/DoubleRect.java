/*
 * Axis-aligned rectangle in double precision, stored as its four edges so containment and center
 * math need no further derivation.
 */
package app.camera;

import java.io.IOException;

public final class DoubleRect {

    public final double left;
    public final double top;
    public final double right;
    public final double bottom;

    /**
     * Takes an origin plus size and turns them into edges, so (10, 20, 30, 40) gives right 40 and
     * bottom 60; each input passes requireFinite first.
     */
    public DoubleRect(double left, double top, double width, double height)
            throws IOException {
        Fingerprints.requireFinite(left, "rectangle x");
        this.left = left;
        Fingerprints.requireFinite(top, "rectangle top");
        this.top = top;
        Fingerprints.requireFinite(width, "rectangle width");
        this.right = left + width;
        Fingerprints.requireFinite(height, "rectangle height");
        this.bottom = top + height;
        // The size check runs after the fields are assigned, but the throw means no rectangle is
        // handed back.
        if (width < 0.0d || height < 0.0d) {
            throw new IOException(
                    "Reference date rectangle has a negative size");
        }
    }

    /**
     * Takes the four edges as given, with no finiteness or ordering check, so width() or height()
     * can come out negative here.
     */
    public DoubleRect(double left, double top, double right, double bottom, boolean projectedEdges) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }
    public double width() {
        return right - left;
    }

    public double height() {
        return bottom - top;
    }

    public double centerX() {
        return (left + right) * 0.5d;
    }

    public double centerY() {
        return (top + bottom) * 0.5d;
    }

    /**
     * Edges are inclusive, so a point lying exactly on right or bottom still counts as inside.
     */
    public boolean contains(double x, double y) {
        return x >= left && x <= right && y >= top && y <= bottom;
    }
}
