/*
 * Bundles one draw's read-back bitmap with its per-stage GPU timings, readback backend name,
 * reference-render evidence and filter timing into an immutable record. The constructor stores
 * each argument unchanged in its field, so a result is fixed once built.
 */
package app.camera;

import android.graphics.Bitmap;

/** One output of a GpuPipeline draw: the read-back bitmap and the time each GPU stage took. */
public final class PipelineResult {
    public final Bitmap icon;
    // Time spent copying the read-back pixels into the bitmap.
    public final long fileSize;
    public final long uploadNanos;
    public final long statisticsNanos;
    public final long shaderNanos;
    public final long readbackNanos;
    public final long readbackIssueNanos;
    public final long readbackTransferNanos;
    public final long pboMapWaitNanos;
    public final String readbackBackend;
    public final ReferenceRenderEvidence evidence;
    public final FilterLayerSet filterTiming;

    /**
     * Eight of the arguments are consecutive longs, so two swapped timings still compile; callers
     * must pass them in exactly this order: file size, upload, statistics, shader, readback,
     * issue, transfer, PBO map wait.
     */
    public PipelineResult(Bitmap icon, long fileSize, long uploadNanos, long statisticsNanos,
                          long shaderNanos, long readbackNanos, long readbackIssueNanos,
                          long readbackTransferNanos, long pboMapWaitNanos, String readbackBackend,
                          ReferenceRenderEvidence evidence, FilterLayerSet filterTiming) {
        // No argument is checked: a null bitmap, backend, evidence or timing set is stored as
        // given.
        this.icon = icon;
        this.fileSize = fileSize;
        this.uploadNanos = uploadNanos;
        this.statisticsNanos = statisticsNanos;
        this.shaderNanos = shaderNanos;
        this.readbackNanos = readbackNanos;
        this.readbackIssueNanos = readbackIssueNanos;
        this.readbackTransferNanos = readbackTransferNanos;
        this.pboMapWaitNanos = pboMapWaitNanos;
        this.readbackBackend = readbackBackend;
        this.evidence = evidence;
        this.filterTiming = filterTiming;
    }
}
