/*
 * Turns the stored pixel offset and maximum size into a crop rectangle given as fractions of the
 * source size. cropBounds returns left, top, width and height in that order.
 */
package app.camera;

public final class CropRect {
    public int offsetX;
    public int offsetY;
    public int maxWidth;
    public int maxHeight;
    public float ratio;
    public boolean locked;

    public CropRect() {
    }

    public CropRect(int marker) {
    }

    public final float[] cropBounds(int sourceWidth, int sourceHeight, int targetAspectRatio) {
        // The offset is clamped to 0..size-1, so the crop always starts inside the source. For
        // example, with sourceWidth 1000 and offsetX 1200 the offset becomes 999 and crop[0] is
        // 0.999.
        int clampedTargetWidth = Math.max(0, Math.min(sourceWidth - 1, this.offsetX));
        int clampedTargetHeight = Math.max(0, Math.min(sourceHeight - 1, this.offsetY));
        float[] crop = new float[4];
        crop[0] = (float) clampedTargetWidth / (float) sourceWidth;
        crop[1] = (float) clampedTargetHeight / (float) sourceHeight;
        // The width is the smaller of maxWidth and the room left after the offset, but never below
        // 1 pixel. In the example above only 1 pixel is left, so crop[2] is 0.001.
        crop[2] = (float) Math.max(1, Math.min(this.maxWidth, sourceWidth - clampedTargetWidth))
                / (float) sourceWidth;
        crop[3] = (float) Math.max(1, Math.min(this.maxHeight, sourceHeight - clampedTargetHeight))
                / (float) sourceHeight;
        return crop;
    }
}
