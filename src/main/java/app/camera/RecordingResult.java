package app.camera;

/**
 * What a finished filtered recording delivered (RecorderTask's finisher builds it when the file
 * is complete): frame counts and timing, the encoded geometry and bitrate, whether it has sound
 * or is mirrored, the recipe, and the frozen video's capture time, output crop and backends.
 */
public final class RecordingResult {
    public final long frameCount;
    public final int droppedFrames;
    public final int videoWidth;
    public final int videoHeight;
    public final int videoBitrate;
    /** Frames per second measured between the first and last frame; 0 with fewer than two. */
    public final double frameRate;
    public final long durationUs;
    public final long audioDurationUs;
    public final boolean hasAudio;
    public final boolean mirrored;
    public final String filterName;
    public final double captureTimestampSeconds;
    public final float outputCropFactor;
    public final String appliedBackend;
    public final String backend;
    public final String fallbackReason;

    public RecordingResult(long frameCount, int droppedFrames, int videoWidth, int videoHeight, int videoBitrate,
                           double frameRate, long durationUs, long audioDurationUs, boolean hasAudio, boolean mirrored,
                           String filterName, double captureTimestampSeconds, float outputCropFactor,
                           String appliedBackend, String backend, String fallbackReason) {
        this.frameCount = frameCount;
        this.droppedFrames = droppedFrames;
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        this.videoBitrate = videoBitrate;
        this.frameRate = frameRate;
        this.durationUs = durationUs;
        this.audioDurationUs = audioDurationUs;
        this.hasAudio = hasAudio;
        this.mirrored = mirrored;
        this.filterName = filterName;
        this.captureTimestampSeconds = captureTimestampSeconds;
        this.outputCropFactor = outputCropFactor;
        this.appliedBackend = appliedBackend;
        this.backend = backend;
        this.fallbackReason = fallbackReason;
    }
}
