package app.camera;

/**
 * What the Live Photo recorder wrote for one capture: the number of video frames and the clip
 * length in microseconds. The save task logs both with the published pair.
 */
public final class ExportStats {
    public final int frames;

    public final long durationMicros;

    public ExportStats(int frames, long durationMicros) {
        this.frames = frames;
        this.durationMicros = durationMicros;
    }
}
