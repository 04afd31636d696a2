/*
 * Caps output images by longest side and by total pixels. fitDimensions scales a size down to fit
 * both caps, and merge adds another limit into this one without overflowing.
 */
package app.camera;

import app.editor.ExportPresets;

public final class OutputLimits {
    public int maxSide;
    public long maxPixels;

    public OutputLimits(int maxSide, long maxPixels) {
        // Rejects a side below 64 or a pixel cap below 4096. The no-argument constructor skips
        // this check and leaves both fields at zero.
        if (maxSide < 64 || maxPixels < 4096L) {
            throw new IllegalArgumentException("Image Studio output limits are invalid");
        }
        this.maxSide = maxSide;
        this.maxPixels = maxPixels;
    }

    public void merge(OutputLimits other) {
        maxPixels = CameraMediaUtils.saturatedSum(new long[] {maxPixels, other.maxPixels});
        // When the sum would go past Integer.MAX_VALUE, it is clamped to that value instead of
        // wrapping.
        maxSide = maxSide > Integer.MAX_VALUE - other.maxSide
                ? Integer.MAX_VALUE : maxSide + other.maxSide;
    }

    public int[] fitDimensions(int width, int height) {
        int sourceWidth = ExportPresets.clampSize(width);
        int sourceHeight = ExportPresets.clampSize(height);
        // The factor is capped at 1, so images smaller than maxSide are never enlarged.
        double factor = Math.min(1.0, (double) maxSide / Math.max(sourceWidth, sourceHeight));
        double scale = sourceWidth * factor;
        double scaleHeight = sourceHeight * factor;
        // With maxSide 4000 and maxPixels 8,000,000, a 6000 by 4000 source becomes 4000 by 2666.67.
        // That is about 10.67M px, so ratio √0.75 gives 3464 by 2309.
        if (scale * scaleHeight > maxPixels) {
            double ratio = Math.sqrt(maxPixels / (scale * scaleHeight));
            scale *= ratio;
            scaleHeight *= ratio;
        }
        // Each side is floored and then raised to at least 64.
        return new int[] {
            Math.max(64, (int) Math.floor(scale)),
            Math.max(64, (int) Math.floor(scaleHeight))
        };
    }

    public OutputLimits() {}

}
