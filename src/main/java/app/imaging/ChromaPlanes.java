package app.imaging;

/**
 * Half-resolution planes of a RAW frame for the chroma passes: luma (unsigned 16-bit scene-linear
 * luminance) and the blue and red differences cb and cr (2.14 fixed point), each width x height,
 * row by row.
 */
public final class ChromaPlanes {
    public char[] luma;
    public short[] cb;
    public short[] cr;
    public int width;
    public int height;
}
