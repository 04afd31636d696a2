package app.editor;

import java.util.Objects;

/**
 * The four corners of a document or perspective correction, as fractions (0..1) of the image.
 * A quad is valid only when every corner lies inside the image and the corners, taken in the
 * order top-left, top-right, bottom-right, bottom-left, form a convex shape of non-zero area;
 * otherwise the constructor throws IllegalArgumentException.
 */
public final class PerspectiveQuad {
    public final PointValue topLeft;
    public final PointValue topRight;
    public final PointValue bottomRight;
    public final PointValue bottomLeft;

    public PerspectiveQuad(PointValue topLeft, PointValue topRight, PointValue bottomRight, PointValue bottomLeft) {
        if (topLeft == null || topRight == null || bottomRight == null || bottomLeft == null) {
            throw new IllegalArgumentException("Perspective quad needs four corners");
        }
        PointValue[] corners = {topLeft, topRight, bottomRight, bottomLeft};
        for (PointValue corner : corners) {
            if (!Double.isFinite(corner.x) || !Double.isFinite(corner.y) || corner.x < 0 || corner.x > 1
                    || corner.y < 0 || corner.y > 1) {
                throw new IllegalArgumentException("Perspective corner is outside the image");
            }
        }
        // Every turn along the outline must bend the same way; a zero turn means collinear corners.
        int sign = 0;
        for (int i = 0; i < 4; i++) {
            PointValue a = corners[i], b = corners[(i + 1) % 4], c = corners[(i + 2) % 4];
            double cross = (b.x - a.x) * (c.y - b.y) - (b.y - a.y) * (c.x - b.x);
            int turn = cross > 1e-9 ? 1 : cross < -1e-9 ? -1 : 0;
            if (turn == 0 || (sign != 0 && turn != sign)) {
                throw new IllegalArgumentException("Perspective quad must be convex");
            }
            sign = turn;
        }
        this.topLeft = topLeft;
        this.topRight = topRight;
        this.bottomRight = bottomRight;
        this.bottomLeft = bottomLeft;
    }

    /** The corner named topLeft, topRight, bottomRight or bottomLeft. */
    public PointValue cornerAt(String key) {
        if ("topLeft".equals(key)) return topLeft;
        if ("topRight".equals(key)) return topRight;
        if ("bottomRight".equals(key)) return bottomRight;
        if ("bottomLeft".equals(key)) return bottomLeft;
        throw new IllegalArgumentException("Unknown perspective corner " + key);
    }

    /** A copy with the named corner moved to (x, y); throws when the result is not a valid quad. */
    public PerspectiveQuad withCorner(double x, double y, String key) {
        PointValue moved = new PointValue(x, y);
        cornerAt(key);
        return new PerspectiveQuad("topLeft".equals(key) ? moved : topLeft, "topRight".equals(key) ? moved : topRight,
                "bottomRight".equals(key) ? moved : bottomRight, "bottomLeft".equals(key) ? moved : bottomLeft);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof PerspectiveQuad)) return false;
        PerspectiveQuad quad = (PerspectiveQuad) other;
        return topLeft.equals(quad.topLeft) && topRight.equals(quad.topRight) && bottomRight.equals(quad.bottomRight)
                && bottomLeft.equals(quad.bottomLeft);
    }

    @Override
    public int hashCode() {
        return Objects.hash(topLeft, topRight, bottomRight, bottomLeft);
    }
}
