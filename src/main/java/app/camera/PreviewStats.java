package app.camera;

/** Frame count and last frame time of the live preview. */
public final class PreviewStats {
    public final int frameCount;
    public final long lastFrameNanos;

    public PreviewStats(int frameCount, long lastFrameNanos) {
        this.frameCount = frameCount;
        this.lastFrameNanos = lastFrameNanos;
    }
}
