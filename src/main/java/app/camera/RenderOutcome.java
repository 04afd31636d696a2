/*
 * Describes one GPU photo render as an immutable result built by three factories. failure covers
 * jobs that never reached the renderer and has no backend. synthetic covers renderer rejections,
 * with backend "gpu-offscreen" and no bitmap. succeeded covers a finished bitmap with its timings.
 * The private constructor sets fallback from whether a reason is present and copies the stage
 * timings out of a PipelineResult. When no timing is given, as on both failure paths, each timing
 * defaults to zero and readbackBackend to "none".
 */
package app.camera;

import android.graphics.Bitmap;

/**
 * What one GPU photo render gave back: the rendered bitmap with its stage timings, or the reason
 * (with stage and detail) why the caller has to fall back or fail.
 */
public final class RenderOutcome {
    public final String backend;
    public final Bitmap bitmap;
    public final String fallbackReason;
    public final boolean fallback;
    public final String failureStage;
    public final String failureDetail;
    public final ReferenceRenderEvidence evidence;
    public final long uploadNanos;
    public final long statisticsNanos;
    public final long shaderNanos;
    public final long readbackNanos;
    public final long readbackIssueNanos;
    public final long readbackTransferNanos;
    public final long pboMapWaitNanos;
    public final String readbackBackend;
    public final long copyNanos;
    public final boolean cacheHit;
    public final FilterLayerSet filterTiming;

    private RenderOutcome(String backend, Bitmap bitmap, String fallbackReason, String failureStage,
                          String failureDetail, ReferenceRenderEvidence evidence, PipelineResult timing,
                          long copyNanos, boolean cacheHit) {
        this.backend = backend;
        this.bitmap = bitmap;
        this.fallbackReason = fallbackReason;
        // fallback is true exactly when fallbackReason is non-null. Both failure factories set a
        // reason, and succeeded never does.
        this.fallback = fallbackReason != null;
        this.failureStage = failureStage;
        this.failureDetail = failureDetail;
        // Explicit evidence wins, otherwise it is taken from timing, and it stays null when both
        // are null. Only the failure factories pass evidence, and only succeeded passes timing.
        this.evidence = evidence != null ? evidence : timing == null ? null : timing.evidence;
        this.uploadNanos = timing == null ? 0L : timing.uploadNanos;
        this.statisticsNanos = timing == null ? 0L : timing.statisticsNanos;
        this.shaderNanos = timing == null ? 0L : timing.shaderNanos;
        this.readbackNanos = timing == null ? 0L : timing.readbackNanos;
        this.readbackIssueNanos = timing == null ? 0L : timing.readbackIssueNanos;
        this.readbackTransferNanos = timing == null ? 0L : timing.readbackTransferNanos;
        this.pboMapWaitNanos = timing == null ? 0L : timing.pboMapWaitNanos;
        // When timing is absent this falls back to "none" rather than null.
        this.readbackBackend = timing == null ? "none" : timing.readbackBackend;
        this.copyNanos = copyNanos;
        this.cacheHit = cacheHit;
        this.filterTiming = timing == null ? null : timing.filterTiming;
    }

    /** A job that could not reach the renderer (bad input, no EGL). */
    public static RenderOutcome failure(String reason, String stage, String detail,
                                        ReferenceRenderEvidence evidence) {
        return new RenderOutcome(null, null, reason, stage, detail, evidence, null, 0L, false);
    }

    /** A renderer rejection or caught failure; carries no bitmap. */
    public static RenderOutcome synthetic(String reason, String stage, String detail,
                                          ReferenceRenderEvidence evidence) {
        return new RenderOutcome("gpu-offscreen", null, reason, stage, detail, evidence, null, 0L,
                false);
    }

    /** A finished render; the outcome owns the bitmap. */
    public static RenderOutcome succeeded(Bitmap bitmap, PipelineResult timing, long copyNanos,
                                          boolean cacheHit) {
        // The null reason leaves fallback false and failureStage and failureDetail null. timing
        // may still be null here, in which case every timing reads zero and evidence is null.
        return new RenderOutcome("gpu-offscreen", bitmap, null, null, null, null, timing, copyNanos,
                cacheHit);
    }
}
