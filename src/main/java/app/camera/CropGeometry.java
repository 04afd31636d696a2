/*
 * Holds a crop from a source rectangle of the input image to an output extent whose origin is
 * fixed at zero, and derives geometryKey from all of its numbers. Each argument passes through a
 * Fingerprints check before it is stored, and the constructor then rejects negative source origins
 * and source edges that overflow. matches compares two instances field by field and by key.
 * validateImages checks the crop against concrete input and output bitmaps, which are known only
 * after construction.
 */
package app.camera;

import app.input.BitmapRecord;

import java.io.IOException;

/** Validated crop rectangle plus a digest of its parameters. */
public final class CropGeometry {
    public final double sourceX;
    public final double sourceY;
    public final double sourceWidth;
    public final double sourceHeight;
    public final double outputWidth;
    public final double outputHeight;
    public final String geometryKey;

    public CropGeometry(double sourceX, double sourceY, double sourceWidth,
                 double sourceHeight, double outputWidth, double outputHeight)
            throws IOException {
        Fingerprints.requireFinite(sourceX, "crop source X");
        this.sourceX = sourceX;
        Fingerprints.requireFinite(sourceY, "crop source Y");
        this.sourceY = sourceY;
        Fingerprints.requirePositive(
                sourceWidth, "crop source width");
        this.sourceWidth = sourceWidth;
        Fingerprints.requirePositive(
                sourceHeight, "crop source height");
        this.sourceHeight = sourceHeight;
        Fingerprints.requireFinite(0.0, "crop output X");
        Fingerprints.requireFinite(0.0, "crop output Y");
        Fingerprints.requirePositive(
                outputWidth, "crop output width");
        this.outputWidth = outputWidth;
        Fingerprints.requirePositive(
                outputHeight, "crop output height");
        this.outputHeight = outputHeight;
        // Beyond the per-value checks, the origin must be non-negative and its far edges finite.
        // For example, sourceX 1e308 with sourceWidth 1e308 sums to Infinity and is rejected here.
        if (sourceX < 0.0 || sourceY < 0.0
                || !Double.isFinite(sourceX + sourceWidth)
                || !Double.isFinite(sourceY + sourceHeight)) {
            throw new IOException(
                    "Reference crop source rectangle is invalid");
        }
        // The key text starts with a fixed version line, then holds the eight numbers in a fixed
        // order, including the two output-origin zeros. Each number is formatted by
        // Fingerprints.formatNumber and ended by a newline, so a different order produces
        // different text.
        geometryKey = Fingerprints.computeFingerprint(
                "recipe132-crop-geometry-v1\n"
                        + Fingerprints.formatNumber(sourceX) + '\n'
                        + Fingerprints.formatNumber(sourceY) + '\n'
                        + Fingerprints.formatNumber(sourceWidth) + '\n'
                        + Fingerprints.formatNumber(sourceHeight) + '\n'
                        + Fingerprints.formatNumber(0.0) + '\n'
                        + Fingerprints.formatNumber(0.0) + '\n'
                        + Fingerprints.formatNumber(outputWidth) + '\n'
                        + Fingerprints.formatNumber(outputHeight) + '\n');
    }

    /**
     * False for null; otherwise every stored number must agree under Fingerprints.sameValue and
     * the two keys must be equal.
     */
    public final boolean matches(CropGeometry other) {
        return other != null
                && Fingerprints.sameValue(sourceX, other.sourceX)
                && Fingerprints.sameValue(sourceY, other.sourceY)
                && Fingerprints.sameValue(sourceWidth, other.sourceWidth)
                && Fingerprints.sameValue(sourceHeight, other.sourceHeight)
                && Fingerprints.sameValue(0.0, 0.0)
                && Fingerprints.sameValue(0.0, 0.0)
                && Fingerprints.sameValue(outputWidth, other.outputWidth)
                && Fingerprints.sameValue(outputHeight, other.outputHeight)
                && geometryKey.equals(other.geometryKey);
    }

    public final void validateImages(BitmapRecord input, BitmapRecord output)
            throws IOException {
        // The right and bottom edges may touch the input border but not pass it. With input width
        // 4000 and sourceX 100, a sourceWidth of 3900 passes and 3901 throws. Negative origins
        // were already refused in the constructor.
        if (sourceX + sourceWidth > input.width
                || sourceY + sourceHeight > input.height) {
            throw new IOException(
                    "Reference crop source rectangle exceeds its input image");
        }
        // The output extent is compared by raw double bits, so it must equal the output bitmap
        // size exactly, with no tolerance.
        if (Double.doubleToLongBits(outputWidth)
                != Double.doubleToLongBits(output.width)
                || Double.doubleToLongBits(outputHeight)
                != Double.doubleToLongBits(output.height)) {
            throw new IOException(
                    "Reference crop output extent does not match its output image");
        }
    }

}
