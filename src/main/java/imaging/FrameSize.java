package imaging;

/** A pixel size: of the frames of an M3D clip (every frame is encoded at this size), or of a glyph texture. */
public final class FrameSize {
    public final int width;
    public final int height;

    public FrameSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    // The third argument is 7 at its one call site (LibraryMigration.loadGlyph) and carries nothing.
    public FrameSize(int width, int height, int unused) {
        this(width, height);
    }
}
