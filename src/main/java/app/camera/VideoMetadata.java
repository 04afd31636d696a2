package app.camera;

/** Size and duration of an edited video, as read from the file before it is recorded. */
public final class VideoMetadata {
    public final int width;
    public final int height;
    public final long durationMs;

    public VideoMetadata(int width, int height, long durationMs) {
        this.width = width;
        this.height = height;
        this.durationMs = durationMs;
    }
}
