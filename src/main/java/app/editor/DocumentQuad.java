/*
 * An immutable four-corner quadrilateral in normalized coordinates that rejects invalid shapes at
 * construction, so every instance is a usable perspective region. The constructor first checks
 * winding and area with the shoelace sum. It then checks convexity and minimum edge length with
 * cross products, and finally that each corner label matches its position. cornerAt and withCorner
 * address corners by name. withCorner builds a new quad through the same checks, so an edit that
 * breaks a rule throws instead of returning.
 */
package app.editor;

import app.camera.ConstantLookups;

public final class DocumentQuad {
    public final PointValue topLeft;
    public final PointValue topRight;
    public final PointValue bottomRight;
    public final PointValue bottomLeft;

    public DocumentQuad(
        PointValue topLeft,
        PointValue topRight,
        PointValue bottomRight,
        PointValue bottomLeft
    ) {
        this.topLeft = topLeft;
        this.topRight = topRight;
        this.bottomRight = bottomRight;
        this.bottomLeft = bottomLeft;
        // The corners are walked clockwise on screen (top-left, top-right, bottom-right,
        // bottom-left), and the modulo indexing below closes the loop back to the first corner.
        PointValue[] ordered = new PointValue[]{
            this.topLeft,
            this.topRight,
            this.bottomRight,
            this.bottomLeft
        };
        // The shoelace sum is twice the signed area, and with y growing downward this corner order
        // gives a positive sum. Example: the unit square gives 2, and the default quad inset by
        // 0.04 (side 0.92) gives about 1.69, well above the 0.02 floor.
        double signedArea = 0.0;
        for (int index = 0; index < ordered.length; index++) {
            PointValue current = ordered[index];
            PointValue next = ordered[(index + 1) % ordered.length];
            signedArea += current.x * next.y - next.x * current.y;
        }
        // A NaN or infinite coordinate makes the sum non-finite, and a reversed winding makes it
        // negative; both are rejected along with shapes of area below 0.01.
        if (!Double.isFinite(signedArea) || signedArea < 0.02) {
            throw new IllegalArgumentException("Perspective quadrilateral is reversed, crossed, or too small");
        }
        boolean convex = true;
        for (int index = 0; index < ordered.length; index++) {
            PointValue current = ordered[index];
            PointValue next = ordered[(index + 1) % ordered.length];
            PointValue after = ordered[(index + 2) % ordered.length];
            // This is the turn direction at corner next, and every turn must be strictly positive,
            // so a straight, reflex or reversed corner fails. A NaN cross also fails, because
            // !(NaN > 1e-6) is true.
            double cross = (next.x - current.x) * (after.y - next.y) - (next.y - current.y) * (after.x - next.x);
            // The 0.0004 floor on the squared length means each edge must be at least 0.02 long in
            // normalized units.
            double edgeLengthSquared = (next.x - current.x) * (next.x - current.x)
                + (next.y - current.y) * (next.y - current.y);
            if (!(cross > 1e-6) || edgeLengthSquared < 0.0004) {
                convex = false;
            }
        }
        if (!convex) {
            throw new IllegalArgumentException("Perspective quadrilateral must be convex with four usable edges");
        }
        // Even a valid convex quad is rejected if its labels are rotated, for example when topLeft
        // actually lies to the right of topRight.
        if (!(this.topLeft.x < this.topRight.x
            && this.bottomLeft.x < this.bottomRight.x
            && this.topLeft.y < this.bottomLeft.y
            && this.topRight.y < this.bottomRight.y)) {
            throw new IllegalArgumentException("Perspective corner labels are out of order");
        }
    }

    /**
     * Names match the entries of PerspectiveUtils.cornerNames, and any other name throws.
     */
    public PointValue cornerAt(String name) {
        if ("topLeft".equals(name)) {
            return this.topLeft;
        }
        if ("topRight".equals(name)) {
            return this.topRight;
        }
        if ("bottomRight".equals(name)) {
            return this.bottomRight;
        }
        if ("bottomLeft".equals(name)) {
            return this.bottomLeft;
        }
        throw new IllegalArgumentException(ConstantLookups.concatStrings("Unknown perspective corner: ", name));
    }

    /**
     * Returns a new quad and leaves this one unchanged. The constructor validates the result, so
     * moving a corner past another throws IllegalArgumentException.
     */
    public DocumentQuad withCorner(double x, double y, String name) {
        PointValue point = new PointValue(x, y);
        if ("topLeft".equals(name)) {
            return new DocumentQuad(point, this.topRight, this.bottomRight, this.bottomLeft);
        }
        if ("topRight".equals(name)) {
            return new DocumentQuad(this.topLeft, point, this.bottomRight, this.bottomLeft);
        }
        if ("bottomRight".equals(name)) {
            return new DocumentQuad(this.topLeft, this.topRight, point, this.bottomLeft);
        }
        if ("bottomLeft".equals(name)) {
            return new DocumentQuad(this.topLeft, this.topRight, this.bottomRight, point);
        }
        throw new IllegalArgumentException(ConstantLookups.concatStrings("Unknown perspective corner: ", name));
    }

    @Override
    public boolean equals(Object value) {
        if (!(value instanceof DocumentQuad)) {
            return false;
        }
        DocumentQuad other = (DocumentQuad) value;
        return this.topLeft.equals(other.topLeft)
            && this.topRight.equals(other.topRight)
            && this.bottomRight.equals(other.bottomRight)
            && this.bottomLeft.equals(other.bottomLeft);
    }

    /**
     * Combines the four corner hashes in the same order equals compares them, so equal quads
     * always hash alike.
     */
    @Override
    public int hashCode() {
        return ((this.topLeft.hashCode() * 31 + this.topRight.hashCode()) * 31
            + this.bottomRight.hashCode()) * 31 + this.bottomLeft.hashCode();
    }
}
