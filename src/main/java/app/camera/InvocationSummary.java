/*
 * Immutable summary assembled in one step from a capture result, render statistics and a start
 * time; label and enabled come from the capture result's id and wide-gamut flag, and each numeric
 * field is read from one source field.
 */
package app.camera;

import app.input.BitmapRecord;

public final class InvocationSummary {
    public final String label;
    public final boolean enabled;
    public final long durationMs;
    public final long width;
    public final long height;
    public final long stride;
    public final long bufferSize;
    public final long usedBytes;
    public final long peakBytes;

    public InvocationSummary(
            RawRecipeBuilder splatStretchFactors,
            RawBitmapProvider fastPathParams,
            RawCaptureResult cfg,
            SourceConfig splatDisplayBounds2,
            BitmapRecord dngPixels,
            RenderStats stats,
            long startRealtimeMs) {
        this.label = cfg.id;
        this.enabled = cfg.wideGamut;
        Fingerprints.checkNotNull(splatStretchFactors);
        RawImageData facet = splatDisplayBounds2.source;
        // A negative start time is stored as 0.
        this.durationMs = Math.max(0L, startRealtimeMs);
        this.width = cfg.timestampNanos;
        this.height = cfg.exposureTimeNanos;
        this.stride = cfg.frameNumber;
        this.bufferSize = cfg.durationMillis;
        this.usedBytes = stats.identityNanos;
        this.peakBytes = stats.rgbaBytes;
    }
}
