/*
 * Holds buffering, bitrate, timeout, retry and size limits together with a list of entries; every
 * field is final and set once in the constructor.
 */
package app.camera;

import java.util.Collections;
import java.util.List;

/** Non-negative buffering and retry limits plus an immutable entry list. */
public final class PlaybackPolicy {
    public final long minBufferMs;
    public final long maxBufferMs;
    public final long minRebufferMs;
    public final long backBufferMs;
    public final int minRetries;
    public final long initialBitrate;
    public final long startupBufferMs;
    public final long timeoutMs;
    public final long delayMs;
    public final long intervalMs;
    public final int maxAttempts;
    public final long sizeLimit;
    public final int maxItems;
    public final List entries;

    public PlaybackPolicy(long minBufferMs, long maxBufferMs, long minRebufferMs,
            long backBufferMs, int minRetries, long initialBitrate,
            long startupBufferMs, long timeoutMs, long delayMs, long intervalMs,
            int maxAttempts, long sizeLimit, int maxItems, List entries) {
        // Each value is clamped at zero independently: -500 becomes 0, 2000 stays 2000, and
        // Long.MIN_VALUE also becomes 0.
        this.minBufferMs = Math.max(0L, minBufferMs);
        this.maxBufferMs = Math.max(0L, maxBufferMs);
        this.minRebufferMs = Math.max(0L, minRebufferMs);
        this.backBufferMs = Math.max(0L, backBufferMs);
        this.minRetries = Math.max(0, minRetries);
        this.initialBitrate = Math.max(0L, initialBitrate);
        this.startupBufferMs = Math.max(0L, startupBufferMs);
        this.timeoutMs = Math.max(0L, timeoutMs);
        this.delayMs = Math.max(0L, delayMs);
        this.intervalMs = Math.max(0L, intervalMs);
        this.maxAttempts = Math.max(0, maxAttempts);
        this.sizeLimit = Math.max(0L, sizeLimit);
        this.maxItems = Math.max(0, maxItems);
        // A null entries argument becomes the shared immutable Collections.EMPTY_LIST; otherwise
        // the list comes from ExportUtils.ListUtil.copyList.
        this.entries = entries == null ? Collections.EMPTY_LIST : ExportUtils.ListUtil.copyList(entries);
    }
}
