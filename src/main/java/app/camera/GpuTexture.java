/*
 * Describes one GPU texture and rejects descriptors that break its rules. It holds the name, kind,
 * size, pitch and row count, padding, row bytes, slice position, format, an optional pixel buffer
 * and a tag. The two shorter constructors fill defaults and defer to the full one: format 1 and no
 * tag, with either pitch and row count equal to width and height, or kind 2 with zeroed padding
 * and slices. byteSize uses the same width × height × bytes-per-pixel formula as the buffer check.
 */
package app.camera;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class GpuTexture {
    public final String name;
    public final int kind;
    public final int width;
    public final int height;
    public final int pitch;
    public final int rowCount;
    public final int padding;
    public final int rowBytes;
    public final int sliceIndex;
    public final int sliceCount;
    public final int format;
    public final ByteBuffer pixels;
    public final String tag;

    public GpuTexture(String name, int kind, int width, int height, int padding, int rowBytes, int sliceIndex,
               int sliceCount, ByteBuffer pixels) {
        // Pitch and row count default to the width and height.
        this(name, kind, width, height, width, height, padding, rowBytes, sliceIndex, sliceCount, pixels, 1, null);
    }

    public GpuTexture(String name, int width, int height, int pitch, int rowCount, ByteBuffer pixels) {
        // This form fixes kind 2 and zeroes padding, row bytes and slice fields.
        this(name, 2, width, height, pitch, rowCount, 0, 0, 0, 0, pixels, 1, null);
    }

    public GpuTexture(String name, int kind, int width, int height, int pitch, int rowCount, int padding, int rowBytes,
               int sliceIndex, int sliceCount, ByteBuffer pixels, int format, String tag) {
        if (name == null || name.isEmpty() || kind == 0 || format == 0 || width <= 0 || height <= 0
                || pitch <= 0 || rowCount <= 0) {
            throw new IllegalArgumentException("GPU texture descriptor is invalid");
        }
        // Format 2 is accepted only with kind 1.
        if (format == 2 && kind != 1) {
            throw new IllegalArgumentException("Float GPU texture must be a LUT atlas");
        }
        // A null pixel buffer skips every buffer check, so a descriptor may exist without pixel
        // data.
        if (pixels != null) {
            // The product is computed in long so large dimensions cannot wrap. Pitch and padding
            // are not part of this size.
            long required = (long) width * height * util.ListUtil.bytesPerPixel(format);
            // The buffer must be direct, start at position 0 and have capacity for the whole
            // image.
            if (!pixels.isDirect() || pixels.position() != 0 || required > pixels.capacity()) {
                throw new IllegalArgumentException("GPU texture pixels are incomplete");
            }
            // Format-2 buffers must also use the platform's native byte order.
            if (format == 2 && !pixels.order().equals(ByteOrder.nativeOrder())) {
                throw new IllegalArgumentException("Float GPU texture must use native byte order");
            }
        }
        this.name = name;
        this.kind = kind;
        this.width = width;
        this.height = height;
        this.pitch = pitch;
        this.rowCount = rowCount;
        this.padding = padding;
        this.rowBytes = rowBytes;
        this.sliceIndex = sliceIndex;
        this.sliceCount = sliceCount;
        this.format = format;
        this.pixels = pixels;
        this.tag = tag;
    }

    public final long byteSize() {
        return (long) this.width * (long) this.height * util.ListUtil.bytesPerPixel(this.format);
    }
}
