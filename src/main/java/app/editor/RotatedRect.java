/*
 * Immutable rectangle given by its center, width, height and rotation in degrees. Variant 1 skips
 * the ImageOps checks that every other variant runs.
 */
package app.editor;

public final class RotatedRect {
    public final double centerX;
    public final double centerY;
    public final double width;
    public final double height;
    public final double rotationDegrees;

    public RotatedRect(
            double centerX,
            double centerY,
            double width,
            double height,
            double rotationDegrees,
            int variant
    ) {
        switch (variant) {
            case 1:
                // Values are taken as they are, without validation.
                this.centerX = centerX;
                this.centerY = centerY;
                this.width = width;
                this.height = height;
                this.rotationDegrees = rotationDegrees;
                return;
            // Any variant other than 1 comes here. The center and rotation go through
            // requireFinite, and the width and height go through requirePositive, before the
            // values are stored.
            default:
                ImageOps.requireFinite(centerX, "centerX");
                ImageOps.requireFinite(centerY, "centerY");
                ImageOps.requirePositive(width, "width");
                ImageOps.requirePositive(height, "height");
                ImageOps.requireFinite(rotationDegrees, "rotationDegrees");
                this.centerX = centerX;
                this.centerY = centerY;
                this.width = width;
                this.height = height;
                this.rotationDegrees = rotationDegrees;
                return;
        }
    }
}
