package app.portrait;

/**
 * A square crop of an image for a landmark model: position and size as fractions of the image,
 * turned by rotationDegrees about its centre. Maps points of the crop (0..1 on each axis) back to
 * the image (0..1).
 */
public final class ValidationException {
    public final int imageWidth;
    public final int imageHeight;
    public final float left;
    public final float top;
    public final float width;
    public final float height;
    public final float rotationDegrees;
    /** Person squares may reach past the image; face crops are kept inside it. */
    public final boolean mayExtendPastImage;

    public ValidationException(int imageWidth, int imageHeight, float left, float top, float width, float height,
                               float rotationDegrees, boolean mayExtendPastImage) {
        if (imageWidth <= 0 || imageHeight <= 0 || !Float.isFinite(left) || !Float.isFinite(top)
                || !(width > 0.0f) || !(height > 0.0f) || !Float.isFinite(width) || !Float.isFinite(height)
                || !Float.isFinite(rotationDegrees)) {
            throw new IllegalArgumentException("VISION_CROP_REGION_INVALID");
        }
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
        this.rotationDegrees = rotationDegrees;
        this.mayExtendPastImage = mayExtendPastImage;
    }

    /** Whether a value is finite and within 0..1. */
    public static boolean isNormalized(float value) {
        return Float.isFinite(value) && value >= 0.0f && value <= 1.0f;
    }

    /**
     * The image point (fractions of width and height) under crop point (x, y). The turn is done
     * in pixels, so it stays a true rotation on non-square images.
     */
    public float[] mapToSource(float x, float y) {
        double radians = Math.toRadians(rotationDegrees);
        double cos = Math.cos(radians);
        double sin = Math.sin(radians);
        double dx = (x - 0.5) * width * imageWidth;
        double dy = (y - 0.5) * height * imageHeight;
        double rx = dx * cos - dy * sin;
        double ry = dx * sin + dy * cos;
        float centerX = left + width * 0.5f;
        float centerY = top + height * 0.5f;
        return new float[]{(float) (centerX + rx / imageWidth), (float) (centerY + ry / imageHeight)};
    }

    /** A landmark found in the crop, placed in the image; the same mapping as mapToSource. */
    public float[] mapPoint(float x, float y) {
        return mapToSource(x, y);
    }
}
