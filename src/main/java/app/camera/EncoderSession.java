/*
 * Builds the depth map in two passes. The first pass reads each DEPTH16 sample into a raw
 * disparity array in sensor layout, marks invalid samples -1, and tracks the minimum, maximum and
 * valid count. The second pass walks the upright output, maps each pixel back to its sensor
 * position through the mirror and rotation, and rescales valid values into 0..1 by the min-max
 * span. fromDepth16 throws IOException for a missing, empty, truncated or all-invalid frame, or
 * for a rotation that is not a quarter-turn.
 */
package app.camera;

import android.media.Image;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The M3D depth map of one synchronized capture: a DEPTH16 frame turned upright (rotated by the
 * capture orientation, then mirrored for a front camera) into normalized disparity, 1 for the
 * nearest valid sample and 0 for the farthest, -1 where the sample is invalid. The renderer uploads
 * depths as a single-channel float texture.
 */
public final class EncoderSession {
    public final int width;
    public final int height;
    public final float[] depths;
    public final int rotationDegrees;
    public final boolean mirrored;
    public final int validPixelCount;
    public final int invalidPixelCount;
    public final double minimumRawDisparity;
    public final double maximumRawDisparity;

    public EncoderSession(int width, int height, float[] depths, int rotationDegrees, boolean mirrored,
                          int validPixelCount, int invalidPixelCount,
                          double minimumRawDisparity, double maximumRawDisparity) {
        this.width = width;
        this.height = height;
        this.depths = depths;
        this.rotationDegrees = rotationDegrees;
        this.mirrored = mirrored;
        this.validPixelCount = validPixelCount;
        this.invalidPixelCount = invalidPixelCount;
        this.minimumRawDisparity = minimumRawDisparity;
        this.maximumRawDisparity = maximumRawDisparity;
    }

    /**
     * Reads a DEPTH16 image: each sample holds the range in millimetres in its low 13 bits and a
     * confidence code in its top 3 (1 means no confidence). The raw disparity is 1000 / range (per
     * metre).
     */
    public static EncoderSession fromDepth16(Image image, int orientation, boolean mirrored) throws IOException {
        if (image == null || image.getPlanes() == null || image.getPlanes().length < 1) {
            throw new IOException("M3D depth frame is missing");
        }
        // Brings any int into 0..359, negatives included: -90 gives (-90 % 360 + 360) % 360 = 270.
        int rotation = (orientation % 360 + 360) % 360;
        if (rotation % 90 != 0) {
            throw new IOException("M3D depth orientation must be a quarter-turn");
        }
        int sourceWidth = image.getWidth();
        int sourceHeight = image.getHeight();
        if (sourceWidth <= 0 || sourceHeight <= 0) {
            throw new IOException("M3D depth frame has no pixels");
        }
        Image.Plane plane = image.getPlanes()[0];
        ByteBuffer buffer = plane.getBuffer().duplicate().order(ByteOrder.LITTLE_ENDIAN);
        // A non-positive stride falls back to a tightly packed layout: 2 bytes per sample and
        // width * 2 bytes per row.
        int pixelStride = plane.getPixelStride() <= 0 ? 2 : plane.getPixelStride();
        int rowStride = plane.getRowStride() <= 0 ? sourceWidth * 2 : plane.getRowStride();
        // The last sample starts at rowStride * (height - 1) + pixelStride * (width - 1) and needs
        // 2 bytes. Long arithmetic keeps the check from overflowing. For a packed 640x480 frame:
        // 1280 * 479 + 2 * 639 + 2 = 614400 bytes.
        if ((long) rowStride * (sourceHeight - 1) + (long) pixelStride * (sourceWidth - 1) + 2 > buffer.limit()) {
            throw new IOException("M3D depth frame is truncated");
        }
        float[] disparity = new float[sourceWidth * sourceHeight];
        double minimum = Double.POSITIVE_INFINITY;
        double maximum = Double.NEGATIVE_INFINITY;
        int valid = 0;
        for (int y = 0; y < sourceHeight; y++) {
            for (int x = 0; x < sourceWidth; x++) {
                // The mask reads the signed short as an unsigned 16-bit value before the range and
                // confidence fields are split out.
                int sample = buffer.getShort(y * rowStride + x * pixelStride) & 0xFFFF;
                int range = sample & 0x1FFF;
                int confidence = (sample >> 13) & 0x7;
                if (range == 0 || confidence == 1) {
                    disparity[y * sourceWidth + x] = -1f;
                    continue;
                }
                // A range of 500 mm gives 2.0 and 2000 mm gives 0.5, so nearer points get larger
                // values.
                double value = 1000.0 / range;
                disparity[y * sourceWidth + x] = (float) value;
                minimum = Math.min(minimum, value);
                maximum = Math.max(maximum, value);
                valid++;
            }
        }
        if (valid == 0) {
            throw new IOException("M3D depth frame has no valid samples");
        }
        double span = maximum - minimum;
        boolean quarter = rotation == 90 || rotation == 270;
        // A 90 or 270 degree turn swaps the output width and height.
        int width = quarter ? sourceHeight : sourceWidth;
        int height = quarter ? sourceWidth : sourceHeight;
        float[] depths = new float[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // The mirror flips the output column before the rotation is undone, so the flip
                // runs along the upright image's horizontal axis.
                int ux = mirrored ? width - 1 - x : x;
                int sx;
                int sy;
                // Clockwise rotation of the sensor frame into the upright frame.
                switch (rotation) {
                    // For 90, output (x, y) reads sensor column y, row sourceHeight - 1 - x. For
                    // example, a 4x3 sensor gives a 3-wide, 4-tall output, and output (0, 0) reads
                    // sensor (0, 2).
                    case 90: sx = y; sy = sourceHeight - 1 - ux; break;
                    case 180: sx = sourceWidth - 1 - ux; sy = sourceHeight - 1 - y; break;
                    case 270: sx = sourceWidth - 1 - y; sy = ux; break;
                    default: sx = ux; sy = y; break;
                }
                float value = disparity[sy * sourceWidth + sx];
                // With min 0.5 and max 2.0, a value of 1.25 maps to (1.25 - 0.5) / 1.5 = 0.5. A
                // zero span, where every valid sample has one range, gives 0.5 instead of dividing
                // by zero.
                depths[y * width + x] = value < 0f ? -1f
                        : span > 0 ? (float) ((value - minimum) / span) : 0.5f;
            }
        }
        // The invalid count is all sensor samples minus the valid ones. The minimum and maximum
        // stay raw disparities from before normalization.
        return new EncoderSession(width, height, depths, rotation, mirrored, valid,
                sourceWidth * sourceHeight - valid, minimum, maximum);
    }
}
