/*
 * Immutable record of one frozen video frame that rejects inconsistent input when it is built. The
 * timestamp must be finite and non-negative, the applied backend must be gpu_surface or
 * cpu_filtercore, and the crop factor must be at least 1.
 */
package app.camera;

public final class FrozenVideo {
    public final long frameIndex;
    public final double timestampSeconds;
    public final String appliedBackend;
    public final String backend;
    public final String fallbackReason;
    public final float outputCrop;

    public FrozenVideo(final long frameNumber, final double timestampSeconds, final String appliedBackend, final String backend, final float outputCrop) {
        if (!Double.isFinite(timestampSeconds) || timestampSeconds < 0.0) {
            throw new IllegalArgumentException("Frozen video timestamp is invalid");
        }
        final boolean gpuPath = "gpu_surface".equals(appliedBackend);
        final boolean cpuPath = "cpu_filtercore".equals(appliedBackend);
        // The GPU path carries no fallback reason; the CPU path must name one.
        if (!gpuPath && !cpuPath || gpuPath && backend != null || cpuPath && (backend == null || backend.isEmpty())) {
            throw new IllegalArgumentException("Video applied backend contract is invalid");
        }
        if (!Float.isFinite(outputCrop) || outputCrop < 1.0f) {
            throw new IllegalArgumentException("Frozen video output crop is invalid");
        }
        // A crop up to 1.0001 passes on either path. Above that only gpu_surface is accepted, so
        // 1.5 on cpu_filtercore throws.
        if (outputCrop > 1.0001f && !gpuPath) {
            throw new IllegalArgumentException("Wireframe video output crop requires the exact GPU recording path");
        }
        // Keeps only the low 32 bits as an unsigned value, so a frameNumber of -1 becomes
        // 4294967295.
        this.frameIndex = (frameNumber & 0xFFFFFFFFL);
        this.timestampSeconds = timestampSeconds;
        this.appliedBackend = appliedBackend;
        // The backend field repeats appliedBackend, and the constructor's backend argument is
        // stored as fallbackReason. On the GPU path fallbackReason is therefore null.
        this.backend = appliedBackend;
        this.fallbackReason = backend;
        this.outputCrop = outputCrop;
    }
}
