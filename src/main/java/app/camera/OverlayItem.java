/*
 * Holds one overlay entry's timing, size, frame statistics, label and thumbnail together with its
 * render evidence, filter layers and playback policy, all in final fields set only by the
 * constructor. The one operation, withAddedBuffers, leaves this instance unchanged and returns a
 * new item that differs only in its playback policy, so callers must keep the returned item.
 */
package app.camera;

import android.graphics.Bitmap;

import java.util.Collections;

public final class OverlayItem {

    public final long id;

    public final long createdAt;

    public final long startMs;

    public final long endMs;

    public final long durationMs;

    public final long offsetMs;

    public final long positionMs;

    public final String label;

    public final Bitmap thumbnail;

    public final long sizeBytes;

    public final long frameCount;

    public final long droppedFrames;

    public final long elapsedMs;

    public final ReferenceRenderEvidence evidence;

    public final FilterLayerSet filterLayers;

    public final PlaybackPolicy playbackPolicy;

    public OverlayItem(long id, long createdAt, long startMs, long endMs, long durationMs, long offsetMs, long positionMs, String label, Bitmap thumbnail, long sizeBytes, long frameCount, long droppedFrames, long elapsedMs, ReferenceRenderEvidence evidence, FilterLayerSet filterLayers, PlaybackPolicy playbackPolicy) {
        this.id = id;
        this.createdAt = createdAt;
        this.startMs = startMs;
        this.endMs = endMs;
        this.durationMs = durationMs;
        this.offsetMs = offsetMs;
        this.positionMs = positionMs;
        this.label = label;
        this.thumbnail = thumbnail;
        this.sizeBytes = sizeBytes;
        this.frameCount = frameCount;
        this.droppedFrames = droppedFrames;
        this.elapsedMs = elapsedMs;
        this.evidence = evidence;
        this.filterLayers = filterLayers;
        this.playbackPolicy = playbackPolicy;
    }

    /**
     * With an existing policy, each delta is clamped at zero before being added, so the buffers
     * can only grow: minBufferMs 1000 with delta -200 stays 1000, and with delta 500 becomes 1500.
     * Every other policy value is carried over unchanged.
     */
    public final OverlayItem withAddedBuffers(long minBufferDelta, long maxBufferDelta) {
        PlaybackPolicy policy;
        if (this.playbackPolicy == null) {
            // Without a policy, the deltas become the buffer values directly, and every other
            // number starts at zero with an empty entry list.
            policy = new PlaybackPolicy(minBufferDelta, maxBufferDelta, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, Collections.EMPTY_LIST);
        } else {
            policy = new PlaybackPolicy(this.playbackPolicy.minBufferMs + Math.max(0L, minBufferDelta), this.playbackPolicy.maxBufferMs + Math.max(0L, maxBufferDelta), this.playbackPolicy.minRebufferMs, this.playbackPolicy.backBufferMs, this.playbackPolicy.minRetries, this.playbackPolicy.initialBitrate, this.playbackPolicy.startupBufferMs, this.playbackPolicy.timeoutMs, this.playbackPolicy.delayMs, this.playbackPolicy.intervalMs, this.playbackPolicy.maxAttempts, this.playbackPolicy.sizeLimit, this.playbackPolicy.maxItems, this.playbackPolicy.entries);
        }
        return new OverlayItem(this.id, this.createdAt, this.startMs, this.endMs, this.durationMs, this.offsetMs, this.positionMs, this.label, this.thumbnail, this.sizeBytes, this.frameCount, this.droppedFrames, this.elapsedMs, this.evidence, this.filterLayers, policy);
    }
}
