package app.raw;

/** Plain layout of a RAW buffer: width and the row/pixel strides (bytes), filled in by its builder. */
public final class RawBufferInfo {
    public int width;
    public int rowStride;
    public int pixelStride;
}
