/*
 * Copies the three planes of a full-frame YUV_420_888 Image into reusable byte arrays, together
 * with each plane's strides, under a total bound of four bytes per pixel. capture rejects any
 * other format, size, partial crop or plane layout with IOException. It records the frame's size,
 * crop and timestamp only after all three planes have been copied.
 */
package app.camera;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.media.Image;

import imaging.ComponentState;
import util.ListUtil;

import java.io.IOException;
import java.nio.ByteBuffer;

/** One complete, bounded YUV_420_888 view of a live video image. */
public final class YuvFrameSnapshot {
    /**
     * One entry per plane, in the Y, U, V order that getPlanes() returns. The arrays are reused
     * across captures and only ever grown.
     */
    public final ComponentState[] planes =
            {
                    new ComponentState(),
                    new ComponentState(),
                    new ComponentState()
            };
    public int format;
    public int width;
    public int height;
    public int left;
    public int top;
    public int right;
    public int bottom;
    public long timestamp;
    public boolean ready;

    public final void capture(Image image, long timestamp, int expectedWidth,
                 int expectedHeight) throws IOException {
        final int imageFormat = image.getFormat();
        final int imageWidth = image.getWidth();
        final int imageHeight = image.getHeight();
        if (imageFormat != ImageFormat.YUV_420_888
                || imageWidth != expectedWidth
                || imageHeight != expectedHeight) {
            throw new IOException(
                    "Camera delivered an unexpected YUV video frame");
        }
        final Rect crop = image.getCropRect();
        if (crop == null) {
            throw new IOException("Camera delivered no YUV crop rectangle");
        }
        final int cropLeft = crop.left;
        final int cropTop = crop.top;
        final int cropRight = crop.right;
        final int cropBottom = crop.bottom;
        // Only an uncropped frame is accepted: the crop must start at 0,0 and end at the image
        // width and height.
        if (imageWidth <= 0 || imageHeight <= 0 || cropLeft != 0
                || cropTop != 0 || cropRight != imageWidth
                || cropBottom != imageHeight) {
            throw new IOException(
                    "Partial YUV crop is unsupported by the frozen video render session");
        }
        final Image.Plane[] imagePlanes = image.getPlanes();
        if (imagePlanes == null || imagePlanes.length != 3) {
            throw new IOException("YUV frame does not contain three planes");
        }
        // All planes together may retain at most four bytes per pixel.
        final long maximum;
        long retained = 0L;
        try {
            // Example: 1920×1080 allows 1920 × 1080 × 4 = 8,294,400 bytes across all planes.
            // Products too large for a long become an IOException instead of wrapping.
            maximum = Math.multiplyExact(
                    Math.multiplyExact((long) imageWidth, (long) imageHeight),
                    4L);
        } catch (ArithmeticException error) {
            throw new IOException(
                    "YUV frame dimensions exceed the snapshot memory bound",
                    error);
        }
        for (int index = 0; index < imagePlanes.length; ++index) {
            // Plane 0 is full resolution, and planes 1 and 2 are halved with rounding up. A width
            // of 1921 gives a chroma width of (1921 + 1) / 2 = 961.
            final int sample = index == 0 ? 1 : 2;
            final int planeWidth = (cropRight + sample - 1) / sample;
            final int planeHeight = (cropBottom + sample - 1) / sample;
            final Image.Plane source = imagePlanes[index];
            final ComponentState destination = planes[index];
            final ByteBuffer buffer = source.getBuffer();
            final int rowStride = source.getRowStride();
            final int pixelStride = source.getPixelStride();
            final long remainingBound = maximum - retained;
            if (buffer == null || rowStride <= 0 || pixelStride <= 0
                    || planeWidth <= 0 || planeHeight <= 0) {
                throw new IOException("YUV plane layout is invalid");
            }
            // The row offset is cast to long before multiplying, so height times rowStride cannot
            // overflow int. The resulting span must fit an int-sized array and what remains of the
            // bound.
            final long span = ListUtil.extent(planeWidth - 1, pixelStride,
                    (long) (planeHeight - 1) * rowStride, 1L);
            if (span > 2147483647L || span > remainingBound) {
                throw new IOException(
                        "YUV plane snapshot exceeds its memory bound");
            }
            // A duplicate has its own position, so reading from it leaves the Image buffer's
            // position unchanged.
            final ByteBuffer view = buffer.duplicate();
            if (view.remaining() < span) {
                throw new IOException(
                        "YUV plane buffer is shorter than its declared strides");
            }
            final int size = (int) span;
            // The existing array is kept when it is large enough, so length, not the array size,
            // marks the valid bytes.
            if (((byte[]) destination.data).length < size) {
                destination.data = new byte[size];
            }
            view.get((byte[]) destination.data, 0, size);
            destination.length = size;
            destination.rowStride = rowStride;
            destination.pixelStride = pixelStride;
            retained += destination.length;
        }
        // Written only after every plane is copied. An exception earlier leaves these fields at
        // their previous values, though planes already copied hold the new bytes.
        this.format = imageFormat;
        this.width = imageWidth;
        this.height = imageHeight;
        this.timestamp = timestamp;
        left = crop.left;
        top = crop.top;
        right = crop.right;
        bottom = crop.bottom;
    }

}
