package imaging;

/** The pixel size of the frames of an M3D clip; every frame is encoded at this size. */
public final class FrameSize {
    public final int width;
    public final int height;

    public FrameSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
