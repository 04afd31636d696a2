package app.camera;

/** Frame count, last frame time and (once measured) mean luma of the live preview. */
public final class PreviewStats {
    public final int frameCount;
    public final long lastFrameNanos;

    /** Mean luma (0..1, display-encoded) of the newest analysed preview frame; NaN until one is measured. */
    public final double meanLuma;

    public PreviewStats(int frameCount, long lastFrameNanos) {
        this(frameCount, lastFrameNanos, Double.NaN);
    }

    public PreviewStats(int frameCount, long lastFrameNanos, double meanLuma) {
        this.frameCount = frameCount;
        this.lastFrameNanos = lastFrameNanos;
        this.meanLuma = meanLuma;
    }
}
