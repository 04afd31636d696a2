/*
 * A point held as fractions of width and height, each passed through clampFinite with bounds
 * 0.0 and 1.0. Equality compares both fractions with nearlyEqual, and hashCode returns one
 * constant so that points that are nearly equal always hash alike.
 */
package app.editor;

public final class NormalizedPoint {
    public final double fractionX;
    public final double fractionY;

    public NormalizedPoint(double x, double y) {
        fractionX = ImageStudioProject.clampFinite(x, 0.0, 1.0);
        fractionY = ImageStudioProject.clampFinite(y, 0.0, 1.0);
    }

    @Override
    public final boolean equals(Object object) {
        if (!(object instanceof NormalizedPoint)) {
            return false;
        }
        NormalizedPoint other = (NormalizedPoint) object;
        return ImageStudioProject.nearlyEqual(fractionX, other.fractionX) && ImageStudioProject.nearlyEqual(fractionY, other.fractionY);
    }

    @Override
    public final int hashCode() {
        return 0;
    }
}
